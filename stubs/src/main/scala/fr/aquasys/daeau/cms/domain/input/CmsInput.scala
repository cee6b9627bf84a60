// Stand-in for the maker's library fr.aquasys (not available): a content (news, report) to create in the CMS.
package fr.aquasys.daeau.cms.domain.input

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil.datetimeFormat
import org.joda.time.DateTime
import play.api.libs.json.Format

/** Built positionally; sendEmail asks the CMS to mail the content to emails. */
case class CmsInput(title: String,
                    subtitle: Option[String],
                    idCategory: Int,
                    comment: Option[String],
                    author: Option[String],
                    link: Option[String],
                    levelContent: Option[Int],
                    place: Option[String],
                    idWebsite: Option[Int],
                    status: Option[Int],
                    startDate: Option[DateTime],
                    endDate: Option[DateTime],
                    archiveDate: Option[DateTime],
                    updateDate: Option[DateTime],
                    displayOrder: Option[Int],
                    login: Option[String],
                    x: Option[Double],
                    y: Option[Double],
                    projection: Option[Int],
                    language: Option[String],
                    creator: Option[String],
                    documents: Seq[String],
                    sendEmail: Option[Boolean],
                    emails: Option[Seq[String]])

object CmsInput {
  implicit val format: Format[CmsInput] = Jsonx.formatCaseClass[CmsInput]
}
