// Stand-in for the maker's library fr.aquasys (not available): a pluviometer as it is created or updated.
package fr.aquasys.daeau.pluviometry.domain

import fr.aquasys.daeau.pluviometry.model.Pluviometer
import org.joda.time.DateTime

case class PluviometerWithLinks(id: Option[Int] = None, name: Option[String] = None, creationDate: Option[DateTime] = None,
                                x: Option[Double] = None, y: Option[Double] = None, typeId: Option[Int] = None,
                                townCode: Option[String] = None, code: Option[String] = None,
                                jobExecutionId: Option[Int] = None, user: Option[String] = None,
                                updateDate: Option[DateTime] = None, altitude: Option[Double] = None) {
  def this(p: Pluviometer) = this(Some(p.id), p.name, p.creationDate, p.x, p.y, p.typeId, p.cityCode, p.code, p.jobId,
    p.user, p.updateDate, p.altitude)
}

object PluviometerWithLinks {
  def apply(p: Pluviometer): PluviometerWithLinks = new PluviometerWithLinks(p)
}
