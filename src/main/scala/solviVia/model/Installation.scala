/*
 * Defines the installation record and how it maps to JSON and to database rows. The Play JSON
 * format and the request readers decode bodies carrying a "user" field with ids, codes,
 * coordinates or a full installation. The Anorm row parser builds the same record from a result
 * row whose columns have different names. The converter turns an InstallationInput plus a
 * separately supplied id into the record.
 */
package solviVia.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser._
import anorm.{RowParser, ~}
import fr.aquasys.utils.DateTimeFormatUtil._
import org.joda.time.DateTime
import play.api.libs.functional.syntax._
import play.api.libs.json.{Format, JsPath, Reads, __}

/**
 * Every field except id is optional; postalCode is last and defaults to None, so callers that do
 * not pass it, such as toInstallation, get None.
 */
case class Installation (
  id: Int,
  code: Option[String],
  name: Option[String],
  installationType: Option[Int],
  descriptive: Option[String],
  creationDate: Option[DateTime],
  x: Option[Double],
  y: Option[Double],
  projection: Option[Double],
  mnemonic: Option[String],
  townCode: Option[String],
  declarationTownCode: Option[String],
  address: Option[String],
  altitude: Option[Double],
  comments: Option[String],
  declarationDate: Option[DateTime],
  declarationNumber: Option[String],
  endDate: Option[DateTime],
  closeComment: Option[String],
  updateLogin: Option[String],
  updateDate: Option[DateTime],
  confidential: Option[String],
  executionModeCode: Option[Int],
  stateCode: Option[Int],
  ownerCode: Option[Int],
  dataOrigin: Option[String],
  exploitationCode: Option[Int],
  jobExecutionId: Option[Int],
  manufacturer: Option[Int],
  designation: Option[String],
  status: Option[Int],
  statusLogin: Option[String],
  statusDate: Option[DateTime],
  postalCode: Option[String] = None
)

object Installation {
  /**
   * Implicit so that readers like updateInstallationRead below can read a nested Installation;
   * keys are the case-class field names, not the database column names.
   */
  implicit val installationFormat: Format[Installation] = Jsonx.formatCaseClass[Installation]

  /**
   * Produces (user, id, contactCode); a missing user or id fails the read, while an absent or null
   * contactCode yields None.
   */
  val installationContactReads: Reads[(String, Int, Option[Int])] = (
    (__ \ "user").read[String] and
      (__ \ "id").read[Int] and
      (__ \ "contactCode").readNullable[Int]
    ).tupled
  /**
   * All five keys are required, so a body with only x and y fails rather than defaulting the
   * projection.
   */
  val installationLocalisationReads: Reads[(String, Int, Double, Double, Double)] = (
    (__ \ "user").read[String] and
      (__ \ "id").read[Int] and
      (__ \ "x").read[Double] and
      (__ \ "y").read[Double] and
      (__ \ "projection").read[Double]
    ).tupled
  /**
   * Expects the record nested under "installation" beside "user", giving the pair (user,
   * installation).
   */
  implicit val updateInstallationRead: Reads[(String, Installation)] = (
    (JsPath \ "user").read[String] and
      (JsPath \ "installation").read[Installation]
    ).tupled

  /**
   * Each get is matched by column name, and the chained ~ values are unpacked by position in the
   * case below, so adding a column means adding it in the same place in the chain, the pattern and
   * the constructor call. A null codeinstallation fails the row; every other null becomes None.
   */
  val parser: RowParser[Installation] = {
    get[Int]("codeinstallation") ~
      get[Option[String]]("identifiant") ~
      get[Option[String]]("nom") ~
      get[Option[Int]]("typeinstallation") ~
      get[Option[String]]("descriptif") ~
      get[Option[DateTime]]("datecreation") ~
      get[Option[Double]]("x") ~
      get[Option[Double]]("y") ~
      get[Option[Double]]("typeprojection") ~
      get[Option[String]]("mnemonique") ~
      get[Option[String]]("codecommune") ~
      get[Option[String]]("codecommunedeclaration") ~
      get[Option[String]]("adresse") ~
      get[Option[Double]]("altitude") ~
      get[Option[String]]("commentaire") ~
      get[Option[DateTime]]("datedeclaration") ~
      get[Option[String]]("numerodeclaration") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[String]]("commentairefermeture") ~
      get[Option[String]]("loginmaj") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("confidentiel") ~
      get[Option[Int]]("codemodeexecution") ~
      get[Option[Int]]("codeetat") ~
      get[Option[Int]]("codeproprietaire") ~
      get[Option[String]]("originedonnees") ~
      get[Option[Int]]("codeexploitation") ~
      get[Option[Int]]("jobexecutionid") ~
      get[Option[Int]]("codemaitreoeuvre") ~
      get[Option[String]]("designation") ~
      get[Option[Int]]("statut") ~
      get[Option[String]]("loginstatut") ~
      get[Option[DateTime]]("datestatut") ~
      get[Option[String]]("postal_code") map {
      // The pattern binds the 34 values in chain order, from codeinstallation as id through
      // postal_code as postalCode.
      case id ~ code ~ name ~ installationType ~ descriptive ~ creationDate
        ~ x ~ y ~ projection ~ mnemonic ~ townCode ~ declarationTownCode
        ~ address ~ altitude ~ comments ~ declarationDate ~ declarationNumber
        ~ endDate ~ closeComment ~ updateLogin ~ updateDate ~ confidential
        ~ executionModeCode ~ stateCode ~ ownerCode ~ dataOrigin ~ exploitationCode
        ~ jobExecutionId ~ manufacturer ~ designation ~ status
        ~ statusLogin ~ statusDate ~ postalCode =>
        // Arguments are positional and follow the case-class declaration order, so a swapped pair
        // of same-typed fields such as x and y would compile but store wrong values.
        Installation(id, code, name, installationType, descriptive, creationDate, x, y,
          projection, mnemonic, townCode, declarationTownCode, address, altitude, comments, declarationDate,
          declarationNumber, endDate, closeComment, updateLogin, updateDate, confidential, executionModeCode,
          stateCode, ownerCode, dataOrigin, exploitationCode, jobExecutionId, manufacturer, designation, status,
          statusLogin, statusDate, postalCode)
    }
  }

  /**
   * Reads only the id, ignoring any other keys.
   */
  val idRead: Reads[Int] = (JsPath \ "id").read[Int]
  val idAndUserRead: Reads[(Int, String)] = (
    (JsPath \ "id").read[Int] and
      (JsPath \ "user").read[String]
    ).tupled
  /**
   * Produces (fromInstallationId, toInstallationId, user); all three keys are required.
   */
  val mergeRead: Reads[(Int, Int, String)] = (
    (__ \ "fromInstallationId").read[Int] and
      (__ \ "toInstallationId").read[Int]  and
      (JsPath \ "user").read[String]
    ).tupled
  /**
   * Produces (id, fromCode, toCode, user); all four keys are required.
   */
  val changeCodeRead: Reads[(Int, String, String, String)] = (
    (__ \ "id").read[Int] and
      (__ \ "fromCode").read[String]  and
      (__ \ "toCode").read[String] and
      (JsPath \ "user").read[String]
    ).tupled

  /**
   * Copies the input field by field with the given id as the record's id; postalCode is not
   * passed, so it takes its default of None.
   */
  def toInstallation(solviViaBorehole: InstallationInput, id: Int): Installation =
    Installation(id, solviViaBorehole.code, solviViaBorehole.name, solviViaBorehole.installationType,
      solviViaBorehole.descriptive, solviViaBorehole.creationDate, solviViaBorehole.x, solviViaBorehole.y,
      solviViaBorehole.projection, solviViaBorehole.mnemonic, solviViaBorehole.townCode,
      solviViaBorehole.declarationTownCode, solviViaBorehole.address, solviViaBorehole.altitude,
      solviViaBorehole.comments, solviViaBorehole.declarationDate, solviViaBorehole.declarationNumber,
      solviViaBorehole.endDate, solviViaBorehole.closeComment, solviViaBorehole.updateLogin,
      solviViaBorehole.updateDate, solviViaBorehole.confidential, solviViaBorehole.executionModeCode,
      solviViaBorehole.stateCode, solviViaBorehole.ownerCode,
      solviViaBorehole.dataOrigin, solviViaBorehole.exploitationCode, solviViaBorehole.jobExecutionId,
      solviViaBorehole.manufacturer, solviViaBorehole.designation, solviViaBorehole.status,
      solviViaBorehole.statusLogin, solviViaBorehole.statusDate)
}
