/*
 * Reads and updates the stored synchronisation state of one Sandre referential, keyed by field.
 */
package sandre.dao

import com.google.inject.ImplementedBy
import sandre.model.ReferentialSandreCode

@ImplementedBy(classOf[AnormReferentialSandreCodeDao])
trait ReferentialSandreCodeDao {
  def get(field: String): Option[ReferentialSandreCode]

  def update(referential: ReferentialSandreCode): Int
}
