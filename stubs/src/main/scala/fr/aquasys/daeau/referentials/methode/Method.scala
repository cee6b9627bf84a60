// Stand-in for the maker's library fr.aquasys (not available): the analysis methods' referential (table methodes).
package fr.aquasys.daeau.referentials.methode

package model {
  import org.joda.time.DateTime

  case class MethodInput(code: String, name: Option[String] = None, comment: Option[String] = None,
                         created: Option[DateTime] = None, updated: Option[DateTime] = None, state: Option[String] = None,
                         jobId: Option[Long] = None)
}

package itf {
  import java.sql.Connection

  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.methode.model.MethodInput
  import javax.inject.Singleton

  @ImplementedBy(classOf[AnormMethodDao])
  trait MethodDao {
    def get(code: String)(implicit c: Connection): Option[MethodInput]

    def updateWithConnection(method: MethodInput)(implicit c: Connection): Int

    def createWC(method: MethodInput)(implicit c: Connection): Int
  }

  @Singleton
  class AnormMethodDao extends MethodDao {
    override def get(code: String)(implicit c: Connection): Option[MethodInput] =
      SQL"""SELECT code, nom, commentaire, datecreation, datemaj, statut, jobexecutionid FROM methodes WHERE code = $code"""
        .as(Macro.parser[MethodInput]("code", "nom", "commentaire", "datecreation", "datemaj", "statut", "jobexecutionid").singleOpt)

    override def updateWithConnection(m: MethodInput)(implicit c: Connection): Int =
      SQL"""UPDATE methodes SET nom = ${m.name}, commentaire = ${m.comment}, datemaj = ${m.updated.map(_.toDate)},
            statut = ${m.state}, jobexecutionid = ${m.jobId} WHERE code = ${m.code}""".executeUpdate()

    override def createWC(m: MethodInput)(implicit c: Connection): Int =
      SQL"""INSERT INTO methodes (code, nom, commentaire, datecreation, datemaj, statut, jobexecutionid)
            VALUES (${m.code}, ${m.name}, ${m.comment}, ${m.created.map(_.toDate)}, ${m.updated.map(_.toDate)}, ${m.state},
              ${m.jobId})""".executeUpdate()
  }
}
