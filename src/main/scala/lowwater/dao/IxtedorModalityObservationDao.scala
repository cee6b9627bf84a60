package lowwater.dao

import com.google.inject.ImplementedBy
import lowwater.model.IxtedorModalityObservation
import org.joda.time.DateTime

/**
 * Declares observation storage keyed by a numeric station code; Guice binds it to the Anorm
 * implementation by default.
 */
@ImplementedBy(classOf[AnormIxtedorModalityObservationDao])
trait IxtedorModalityObservationDao {
  def deleteAll(id: Double)
  def lastDate(id: Double): Option[DateTime]
  def insertAll(observations: Seq[IxtedorModalityObservation]): Unit
}
