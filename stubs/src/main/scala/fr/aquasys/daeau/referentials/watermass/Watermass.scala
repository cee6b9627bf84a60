// Stand-in for the maker's library fr.aquasys (not available): the water masses' referential (table masses_eau).
package fr.aquasys.daeau.referentials.watermass

package model {
  /** code: the water mass code, codeBdOrgEauTwo: its European code. */
  case class Watermass(code: String,
                       codeBdOrgEauTwo: Option[String] = None,
                       nameMasseDEau: Option[String] = None,
                       shortName: Option[String] = None,
                       area: Option[Double] = None)
}

package itf {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.watermass.model.Watermass
  import javax.inject.Singleton

  @ImplementedBy(classOf[AnormWatermassDao])
  trait WatermassDao {
    /** Creates the water masses not known yet; known ones are left as they are. */
    def createWatermassesWC(watermasses: Seq[Watermass])(implicit c: Connection): Int
  }

  @Singleton
  class AnormWatermassDao extends WatermassDao {
    override def createWatermassesWC(watermasses: Seq[Watermass])(implicit c: Connection): Int =
      watermasses.groupBy(_.code).map { case (code, same) =>
        val w = same.head
        SQL"""INSERT INTO masses_eau (code, codeeurope, nom, nomcourt, superficie)
              VALUES ($code, ${w.codeBdOrgEauTwo}, ${w.nameMasseDEau}, ${w.shortName}, ${w.area})
              ON CONFLICT (code) DO NOTHING""".executeUpdate()
      }.sum
  }
}
