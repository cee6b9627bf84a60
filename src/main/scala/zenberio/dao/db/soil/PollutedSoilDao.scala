/*
 * Declares soil lookups and writes; Guice injects AnormPollutedSoilDao unless another binding is
 * given.
 */
package zenberio.dao.db.soil

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormPollutedSoilDao])
trait PollutedSoilDao {

  def getAll(): Seq[PollutedSoil]

  def get(installationId: Int): Option[PollutedSoil]

  def update(soil: PollutedSoil): Long

  def insert(soil: PollutedSoil): Long
}
