// Stand-in for the maker's library fr.aquasys (not available): the taxons' referential (the project's taxons). The
// positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.referentials.taxon

package model {
  import org.joda.time.DateTime

  case class Taxon(code: String, latinName: Option[String] = None, p3: Option[String] = None, created: Option[DateTime] = None,
                   modified: Option[DateTime] = None, p6: Option[String] = None, p7: Option[String] = None,
                   name: Option[String] = None, p9: Option[String] = None, p10: Option[String] = None,
                   version: Option[String] = None, p12: Option[String] = None, p13: Option[String] = None,
                   p14: Option[String] = None, p15: Option[String] = None, p16: Option[String] = None,
                   p17: Option[String] = None, p18: Option[String] = None, p19: Option[String] = None,
                   p20: Option[String] = None, p21: Option[String] = None, p22: Option[String] = None,
                   p23: Option[String] = None, p24: Option[String] = None, p25: Option[String] = None,
                   p26: Option[String] = None, p27: Option[String] = None, p28: Option[String] = None,
                   p29: Option[String] = None, p30: Option[String] = None, p31: Option[String] = None,
                   p32: Option[String] = None, p33: Option[String] = None, p34: Option[String] = None,
                   p35: Option[String] = None, p36: Option[String] = None, p37: Option[String] = None,
                   p38: Option[String] = None, p39: Option[String] = None)
}

package itf {
  import java.sql.Connection

  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.taxon.model.Taxon
  import javax.inject.Singleton
  import org.joda.time.DateTime

  @ImplementedBy(classOf[AnormTaxonDao])
  trait TaxonDao {
    def get(code: String)(implicit c: Connection): Option[Taxon]

    def update(taxon: Taxon)(implicit c: Connection): Int

    def insert(taxon: Taxon)(implicit c: Connection): Int

    /** The taxon of that code, else of that latin or common name. */
    def findTaxon(codeOrName: String): Option[Taxon]
  }

  @Singleton
  class AnormTaxonDao extends TaxonDao {
    override def get(code: String)(implicit c: Connection): Option[Taxon] =
      SQL"SELECT codetaxon, nomlatin, nomcommun, datecreation, datemaj, actif FROM taxons WHERE codetaxon = $code"
        .as((str(1) ~ str(2).? ~ str(3).? ~ SqlParser.get[Option[DateTime]](4) ~ SqlParser.get[Option[DateTime]](5) ~ str(6).?).map {
          case code ~ latin ~ name ~ created ~ modified ~ version =>
            Taxon(code, latin, None, created, modified, name = name, version = version)
        }.singleOpt)

    override def update(t: Taxon)(implicit c: Connection): Int =
      SQL"""UPDATE taxons SET nomlatin = ${t.latinName}, nomcommun = ${t.name}, datemaj = ${t.modified.map(_.toDate)},
            actif = ${t.version} WHERE codetaxon = ${t.code}""".executeUpdate()

    override def insert(t: Taxon)(implicit c: Connection): Int =
      SQL"""INSERT INTO taxons (codetaxon, nomlatin, nomcommun, datecreation, datemaj, actif)
            VALUES (${t.code}, ${t.latinName}, ${t.name}, ${t.created.map(_.toDate)}, ${t.modified.map(_.toDate)},
              ${t.version})""".executeUpdate()

    @javax.inject.Inject private var database: play.api.db.Database = _

    override def findTaxon(codeOrName: String): Option[Taxon] = database.withConnection { implicit c =>
      SQL"""SELECT codetaxon FROM taxons WHERE codetaxon = $codeOrName OR nomlatin = $codeOrName OR nomcommun = $codeOrName
            ORDER BY codetaxon <> $codeOrName, codetaxon LIMIT 1""".as(scalar[String].singleOpt).flatMap(get)
    }
  }
}
