/*
 * Inserts measures under a code and returns a Double; AnormScadaDao is the default binding.
 */
package cydenix.dao.scada

import com.google.inject.ImplementedBy
import cydenix.model.scada.ScadaMeasure

@ImplementedBy(classOf[AnormScadaDao])
trait ScadaDao {
  def insert(code: String, measures:Seq[ScadaMeasure]) : Double
}
