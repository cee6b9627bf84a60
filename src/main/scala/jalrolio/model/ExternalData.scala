/*
 * Holds a required date with optional ephemerides and tide coefficient strings, and derives their
 * JSON format from the case class fields.
 */
package jalrolio.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import fr.aquasys.utils.DateTimeFormatUtil
import DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.json.Format

case class ExternalData(
  ephemerides: Option[Ephemerides] = None,
  date: DateTime,
  tideCoef: Option[Seq[String]] = None
)
/**
 * Though named writes, this Format serves both JSON reading and writing.
 */
object ExternalData { implicit val writes: Format[ExternalData] = Jsonx.formatCaseClass[ExternalData] }
