/*
 * Contract for storing material chronicles and for checking for one by material and date; Guice
 * binds it to the Anorm implementation.
 */
package calypso.dao

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.materiel.domain.model.MaterielChronicle
import org.joda.time.DateTime

@ImplementedBy(classOf[AnormMatChronicleDao])
trait MatChronicleDao {
  def insert (mc: MaterielChronicle): Unit
  def exist(idMat: Long, date: DateTime): Boolean
}
