// Stand-in for the maker's library fr.aquasys (not available): a piezometer as it is stored (table piezometres).
package fr.aquasys.daeau.piezometry.domain

import fr.aquasys.daeau.piezometry.model.Piezometer
import org.joda.time.DateTime

/** code: the BSS code (codebss), name: the label. */
case class PiezometerWithLinks(code: Option[String],
                               id: Option[Int] = None,
                               name: Option[String] = None,
                               nature: Option[Int] = None,
                               creationDate: Option[DateTime] = None,
                               closeDate: Option[DateTime] = None,
                               x: Option[Double] = None,
                               y: Option[Double] = None,
                               projection: Option[Int] = None,
                               altitude: Option[Double] = None,
                               comments: Option[String] = None,
                               townCode: Option[String] = None,
                               designation: Option[String] = None,
                               waterPointType: Option[String] = None,
                               address: Option[String] = None,
                               fieldMode: Option[Int] = None,
                               measureCote: Option[Int] = None,
                               jobExecutionId: Option[Int] = None) {
  def this(p: Piezometer) = this(Some(p.name), Some(p.id), p.longName, p.nature, p.creationDate, p.closeDate, p.x, p.y,
    p.projection, p.altitude, p.comments, p.cityCode, p.designation, p.waterPointType, p.adress, p.picezoOpeningCode,
    p.normalFlag, p.jobExecutionId)
}
