// Stand-in for the maker's library fr.aquasys (not available): the water bodies' referential (table masses_eau).
// The positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.referentials.watermass

package model {
  case class Watermass(code: String, codeBdOrgEauTwo: Option[String] = None, nameMasseDEau: Option[String] = None,
                       shortName: Option[String] = None, area: Option[Double] = None)
}

package domain {
  case class WatermassInput(code: String, euCode: Option[String], name: Option[String], p4: Option[String] = None,
                            p5: Option[String] = None, p6: Option[String] = None, p7: Option[String] = None,
                            p8: Option[String] = None, p9: Option[String] = None, p10: Option[String] = None,
                            p11: Option[String] = None, p12: Option[String] = None, p13: Option[String] = None,
                            p14: Option[String] = None, p15: Option[String] = None, p16: Option[String] = None,
                            p17: Option[String] = None, p18: Option[String] = None, p19: Option[String] = None,
                            p20: Option[String] = None, p21: Option[String] = None, p22: Option[String] = None)
}

package itf {
  import java.sql.Connection

  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.watermass.domain.WatermassInput
  import fr.aquasys.daeau.referentials.watermass.model.Watermass
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormWatermassDao])
  trait WatermassDao {
    def get(code: String): Option[Watermass]

    /** The rows inserted and the code. */
    def create(watermass: WatermassInput): (Int, String)

    /** Inserts the water bodies of unknown code. */
    def createWatermassesWC(watermasses: Seq[Watermass])(implicit c: Connection): Int
  }

  @Singleton
  class AnormWatermassDao @Inject()(database: Database) extends WatermassDao {
    override def get(code: String): Option[Watermass] = database.withConnection { implicit c =>
      SQL"SELECT code, codeeu, nom, nomcourt, surface FROM masses_eau WHERE code = $code"
        .as(Macro.parser[Watermass]("code", "codeeu", "nom", "nomcourt", "surface").singleOpt)
    }

    override def create(w: WatermassInput): (Int, String) = database.withConnection { implicit c =>
      (createWatermassesWC(Seq(Watermass(w.code, w.euCode, w.name))), w.code)
    }

    override def createWatermassesWC(watermasses: Seq[Watermass])(implicit c: Connection): Int =
      watermasses.map(w => SQL"""INSERT INTO masses_eau (code, codeeu, nom, nomcourt, surface)
                                 SELECT ${w.code}, ${w.codeBdOrgEauTwo}, ${w.nameMasseDEau}, ${w.shortName}, ${w.area}
                                 WHERE NOT EXISTS (SELECT 1 FROM masses_eau WHERE code = ${w.code})""".executeUpdate()).sum
  }
}
