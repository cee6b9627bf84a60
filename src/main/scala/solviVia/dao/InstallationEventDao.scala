/*
 * Contract for reading and recording installation events, bound by Guice to its Anorm
 * implementation by default.
 */
package solviVia.dao

import com.google.inject.ImplementedBy
import solviVia.anorms.AnormInstallationEventDao
import solviVia.model.{InstallationEvent, InstallationEventInput}

@ImplementedBy(classOf[AnormInstallationEventDao])
trait InstallationEventDao {

  def getEventsByInstallation(code: Int): Seq[InstallationEvent]
  def insert(event: InstallationEventInput): (Int, Int)
}
