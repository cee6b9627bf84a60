/*
 * Reads and writes a borehole installation record as a database row and as JSON, and builds one
 * from a SolviViaBorehole. The case class holds 33 fields; only id is required, the rest are
 * Option and default to None. The companion's Anorm parser maps named columns onto those fields by
 * position. The JSON format, and the Reads built on it for request bodies carrying "user" and
 * "id", use the Scala field names as keys.
 */
package solviVia.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm._
import anorm.SqlParser._
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json._

//Borehole structure in database
case class InstallationBorehole(
                                 id: Int,
                                 nature: Option[Int] = None,
                                 superficialWaterIsolation: Option[Boolean] = None,
                                 supIsolationToVerify: Option[Boolean] = None,
                                 nonIsolatedWaterTables: Option[Boolean] = None,
                                 isolatedWaterTables: Option[Boolean] = None,
                                 isolationToVerify: Option[Boolean] = None,
                                 isolationComment: Option[String] = None,
                                 waterTableAccompaniment: Option[Boolean] = None,
                                 watershed: Option[Int] = None,
                                 hourWaterFlow: Option[Double] = None,
                                 yearWaterFlow: Option[Double] = None,
                                 cementationTubing: Option[String] = None,
                                 pumpType: Option[String] = None,
                                 zReferenceMark: Option[Double] = None,
                                 referenceMarkComment: Option[String] = None,
                                 arrestCode: Option[String] = None,
                                 arrestDate: Option[DateTime] = None,
                                 serviceDate: Option[DateTime] = None,
                                 allowedHourWaterFlow: Option[Double] = None,
                                 allowedYearWaterVolume: Option[Double] = None,
                                 operator: Option[Double] = None,
                                 managementUnit: Option[Double] = None,
                                 distributionUnit: Option[Double] = None,
                                 fieldMode: Option[Double] = None,
                                 depth: Option[Double] = None,
                                 surfaceGeology: Option[String] = None,
                                 pumpDepth: Option[Double] = None,
                                 drillingBlowRate: Option[Double] = None,
                                 overflowPresence: Option[Boolean] = None,
                                 overflowRating: Option[Double] = None,
                                 arrestValidityDuration: Option[Double] = None,
                                 gravitationalStation: Option[Boolean] = None)

/**
 * Companion holding the row parser, the JSON codecs and the SolviViaBorehole conversion.
 */
object InstallationBorehole {
  /**
   * JSON keys are the case class field names, not the database column names. For example,
   * superficialWaterIsolation appears under that key in JSON but is read from column
   * isolationeausup.
   */
  implicit val installationBoreholeFormat: Format[InstallationBorehole] = Jsonx.formatCaseClass[InstallationBorehole]
  /**
   * Builds one InstallationBorehole per result row. The query's result set must expose every
   * column named below or parsing fails.
   */
  val parser: RowParser[InstallationBorehole] = {
    // Each Option column yields None for SQL NULL, but codeinstallation is read as a plain Int, so
    // a NULL there fails the row. The order of this ~ chain must match the pattern below field for
    // field.
    get[Int]("codeinstallation") ~
    get[Option[Int]]("codenature") ~
    get[Option[Boolean]]("isolationeausup") ~
    get[Option[Boolean]]("isolationsupaverifier") ~
    get[Option[Boolean]]("nappesnonisolees") ~
    get[Option[Boolean]]("nappesisolees") ~
    get[Option[Boolean]]("isolationaverifier") ~
    get[Option[String]]("commentaireisolation") ~
    get[Option[Boolean]]("nappeaccompagnement") ~
    get[Option[Int]]("codebassinversant") ~
    get[Option[Double]]("debitheure") ~
    get[Option[Double]]("debitannee") ~
    get[Option[String]]("cimentationtubage") ~
    get[Option[String]]("typepompe") ~
    get[Option[Double]]("zrepere") ~
    get[Option[String]]("commentairerepere") ~
    get[Option[String]]("numeroarreteprefectoral") ~
    get[Option[DateTime]]("datearreteprefectoral") ~
    get[Option[DateTime]]("dateservice") ~
    get[Option[Double]]("debitheureautorise") ~
    get[Option[Double]]("volumeannuelautorise") ~
    get[Option[Double]]("exploitant") ~
    get[Option[Double]]("unitegestion") ~
    get[Option[Double]]("unitedistribution") ~
    get[Option[Double]]("modegisement") ~
    get[Option[Double]]("profondeur") ~
    get[Option[String]]("geologiesurface") ~
    get[Option[Double]]("profpompe") ~
    get[Option[Double]]("debitsoufflageforation") ~
    get[Option[Boolean]]("presencetropplein") ~
    get[Option[Double]]("cotetropplein") ~
    get[Option[Double]]("dureevaliditearrete") ~
    get[Option[Boolean]]("ouvragegravitaire")  map {
      // The pattern takes apart the left-nested ~ chain by position only. Adding a column in the
      // middle of the chain needs a variable at the same spot here, or values shift into the wrong
      // fields.
      case
        // id is the value of codeinstallation, the only mandatory column.
        id ~
        nature ~
        superficialWaterIsolation ~
        supIsolationToVerify ~
        nonIsolatedWaterTables ~
        isolatedWaterTables ~
        isolationToVerify ~
        isolationComment ~
        waterTableAccompaniment ~
        watershed ~
        hourWaterFlow ~
        yearWaterFlow ~
        cementationTubing ~
        pumpType ~
        zReferenceMark ~
        referenceMarkComment ~
        arrestCode ~
        arrestDate ~
        serviceDate ~
        allowedHourWaterFlow ~
        allowedYearWaterVolume ~
        operator ~
        managementUnit ~
        distributionUnit ~
        fieldMode ~
        depth ~
        surfaceGeology ~
        pumpDepth ~
        drillingBlowRate ~
        overflowPresence ~
        overflowRating ~
        arrestValidityDuration ~
        gravitationalStation
      =>
      // Arguments are positional and follow the case class declaration order, so this list, the
      // pattern and the column chain must all move together.
      InstallationBorehole(
        id,
        nature,
        superficialWaterIsolation,
        supIsolationToVerify,
        nonIsolatedWaterTables,
        isolatedWaterTables,
        isolationToVerify,
        isolationComment,
        waterTableAccompaniment,
        watershed,
        hourWaterFlow,
        yearWaterFlow,
        cementationTubing,
        pumpType,
        zReferenceMark,
        referenceMarkComment,
        arrestCode,
        arrestDate,
        serviceDate,
        allowedHourWaterFlow,
        allowedYearWaterVolume,
        operator,
        managementUnit,
        distributionUnit,
        fieldMode,
        depth,
        surfaceGeology,
        pumpDepth,
        drillingBlowRate,
        overflowPresence,
        overflowRating,
        arrestValidityDuration,
        gravitationalStation
      )
    }
  }
  /**
   * Extracts only the numeric "id" from a JSON object and ignores other keys. It yields a JsError
   * if the key is missing or not a number.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
  /**
   * Reads a body shaped {"user": ..., "borehole": {...}} into a (user, borehole) pair. The
   * installation format is passed explicitly, so the nested object uses the same field-name keys
   * as the case class. If either key fails, the whole read fails.
   */
  implicit val boreholeRead: Reads[(String, InstallationBorehole)] = ((JsPath \ "user").read[String] and (JsPath \ "borehole")
    .read[InstallationBorehole](installationBoreholeFormat))
    .tupled
  /**
   * Reads "id" and "user" from the same object into a pair; both must be present for a JsSuccess.
   */
  val idAndUserRead: Reads[(Int, String)] = ((JsPath \ "id").read[Int] and (JsPath \ "user").read[String]).tupled

  //Conversion from SolviViaBorehole to InstallationBorehole
  def toInstallationBorehole(solviViaBorehole: SolviViaBorehole, id: Int): InstallationBorehole = {
    // Only nature and depth are copied from the SolviViaBorehole, and the id comes from the
    // caller. Every other field keeps its None default, so conversion then serialization drops all
    // other source data.
    InstallationBorehole(id, solviViaBorehole.nature, depth = solviViaBorehole.depth)
  }
}
