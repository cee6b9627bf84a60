/*
 * Contract for fetching mat_divers ids by code, which Guice binds to the Anorm implementation.
 */
package calypso.dao

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormVariousMaterielDao])
trait VariousMaterielDao {
  def getAllByCode (code: String): Seq[Int]
}
