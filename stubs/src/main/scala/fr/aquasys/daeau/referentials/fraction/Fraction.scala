// Stand-in for the maker's library fr.aquasys (not available): the analysed fractions' referential (table fractions).
package fr.aquasys.daeau.referentials.fraction

package model {
  import org.joda.time.DateTime

  case class FractionInput(code: String, name: Option[String] = None, comment: Option[String] = None,
                           creationDate: Option[DateTime] = None, updateDate: Option[DateTime] = None,
                           endVersion: Option[String] = None, lastJobExecution: Option[Long] = None)
}

package itf {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.fraction.model.FractionInput
  import javax.inject.Singleton

  @ImplementedBy(classOf[AnormFractionDao])
  trait FractionDao {
    def get(code: String)(implicit c: Connection): Option[FractionInput]

    def updateWithConnection(fraction: FractionInput)(implicit c: Connection): Int

    def createWC(fraction: FractionInput)(implicit c: Connection): Int
  }

  @Singleton
  class AnormFractionDao extends FractionDao {
    override def get(code: String)(implicit c: Connection): Option[FractionInput] =
      SQL"""SELECT code, nom, commentaire, datecreation, datemaj, statut, jobexecutionid FROM fractions WHERE code = $code"""
        .as(Macro.parser[FractionInput]("code", "nom", "commentaire", "datecreation", "datemaj", "statut", "jobexecutionid").singleOpt)

    override def updateWithConnection(f: FractionInput)(implicit c: Connection): Int =
      SQL"""UPDATE fractions SET nom = ${f.name}, commentaire = ${f.comment}, datemaj = ${f.updateDate.map(_.toDate)},
            statut = ${f.endVersion}, jobexecutionid = ${f.lastJobExecution} WHERE code = ${f.code}""".executeUpdate()

    override def createWC(f: FractionInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO fractions (code, nom, commentaire, datecreation, datemaj, statut, jobexecutionid)
            VALUES (${f.code}, ${f.name}, ${f.comment}, ${f.creationDate.map(_.toDate)}, ${f.updateDate.map(_.toDate)},
              ${f.endVersion}, ${f.lastJobExecution})""".executeUpdate()
  }
}
