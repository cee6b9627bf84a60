/*
 * Models one casing section of an installation, built either from a SQL row by the Anorm parser or
 * from a SolviViaBorehole by toCasing, and serialised through a JSON Format; only installationId
 * is mandatory.
 */
package solviVia.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import anorm.SqlParser.get
import anorm.~
import play.api.libs.json.Format

case class Casing(
                   installationId: Int,
                   order: Option[Int] = None,
                   startDepth: Option[Double] = None,
                   endDepth: Option[Double] = None,
                   aquiferCode: Option[Int] = None,
                   aquiferRoof: Option[Double] = None,
                   aquiferFloor: Option[Double] = None,
                   internalCasingDiameter: Option[Double] = None,
                   externalCasingDiameter: Option[Double] = None,
                   strainers: Option[Boolean] = None,
                   materialCode: Option[Int] = None,
                   cementing: Option[Boolean] = None,
                   column: Option[Int] = None
                 ) {
}

object Casing {

  implicit val casingFormat: Format[Casing] = {
    Jsonx.formatCaseClass[Casing]
  }

  val parser = {
    // codeinstallation is read as a plain Int, so a row where it is null fails to parse; every
    // other column gives None when null.
    get[Int]("codeinstallation") ~
    get[Option[Int]]("ordre") ~
    get[Option[Double]]("profondeurdebut") ~
    get[Option[Double]]("profondeurfin") ~
    get[Option[Int]]("codeaquifere") ~
    get[Option[Double]]("toitaquifere") ~
    get[Option[Double]]("fondaquifere") ~
    get[Option[Double]]("diametretubageinterne") ~
    get[Option[Double]]("diametretubageexterne") ~
    get[Option[Boolean]]("crepine") ~
    get[Option[Int]]("codematerieau") ~
    get[Option[Boolean]]("cimentation") ~
    get[Option[Int]]("numcolonne") map {
      // Binding is positional, so the column chain, this pattern and the constructor arguments
      // must stay in one order; swapping two Double columns would still compile.
      case installationId ~ order ~ startDepth ~ endDepth ~ aquiferCode ~ aquiferRoof ~ aquiferFloor ~ internalCasingDiameter ~ externalCasingDiameter ~ strainers ~ materialCode ~ cementing ~ column =>
        Casing(installationId, order, startDepth, endDepth, aquiferCode, aquiferRoof, aquiferFloor, internalCasingDiameter, externalCasingDiameter, strainers, materialCode, cementing, column)
    }
  }

  def toCasing(solviViaBorehole: SolviViaBorehole, id: Int): Casing = {
    // A borehole with Some(110.0) gives Casing(id) holding that diameter, with the other eleven
    // fields None.
    Casing(id, internalCasingDiameter = solviViaBorehole.internalCasingDiameter)
  }
}
