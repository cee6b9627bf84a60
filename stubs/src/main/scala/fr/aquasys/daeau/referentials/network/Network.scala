// Stand-in for the maker's library fr.aquasys (not available): the networks' referential (table reseaux).
package fr.aquasys.daeau.referentials.network

package model {
  case class Network(id: Int, name: Option[String] = None, mnemonic: Option[String] = None, sandreCode: Option[String] = None,
                     jobExecutionId: Option[Long] = None) {
    def code: Int = id
  }
}

package dao {
  import java.sql.Connection

  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.network.model.Network
  import javax.inject.Singleton

  @ImplementedBy(classOf[AnormNetworkDao])
  trait NetworkDao {
    /** Creates the networks unknown by Sandre code; the id of each Sandre code. */
    def createNetworksWC(networks: Seq[Network], user: Option[String])(implicit c: Connection): Map[String, Int]

    def getBySandreCode(sandreCode: String): Option[Network]

    def get(id: Int): Option[Network]

    /** The rows inserted and the network's id (a new one when the input's id is 0). */
    def create(network: fr.aquasys.daeau.referentials.network.domain.NetworkInput, user: Option[String]): (Int, Int)
  }

  @Singleton
  class AnormNetworkDao extends NetworkDao {
    override def createNetworksWC(networks: Seq[Network], user: Option[String])(implicit c: Connection): Map[String, Int] =
      networks.filter(_.sandreCode.exists(_.nonEmpty)).map { n =>
        val code = n.sandreCode.get
        code -> SQL"SELECT codereseau FROM reseaux WHERE codesandre = $code ORDER BY codereseau LIMIT 1".as(scalar[Int].singleOpt).getOrElse {
          val id = SQL"SELECT coalesce(max(codereseau), 0) + 1 FROM reseaux".as(scalar[Int].single)
          SQL"""INSERT INTO reseaux (codereseau, libelle, mnemonique, codesandre, jobexecutionid)
                VALUES ($id, ${n.name}, ${n.mnemonic}, $code, ${n.jobExecutionId})""".executeUpdate()
          id
        }
      }.toMap

    @javax.inject.Inject private var database: play.api.db.Database = _

    private val parser = Macro.parser[Network]("codereseau", "libelle", "mnemonique", "codesandre", "jobexecutionid")

    override def getBySandreCode(sandreCode: String): Option[Network] = database.withConnection { implicit c =>
      SQL"SELECT * FROM reseaux WHERE codesandre = $sandreCode ORDER BY codereseau LIMIT 1".as(parser.singleOpt)
    }

    override def get(id: Int): Option[Network] = database.withConnection { implicit c =>
      SQL"SELECT * FROM reseaux WHERE codereseau = $id".as(parser.singleOpt)
    }

    override def create(n: fr.aquasys.daeau.referentials.network.domain.NetworkInput, user: Option[String]): (Int, Int) =
      database.withConnection { implicit c =>
        val id = if (n.id > 0) n.id else SQL"SELECT coalesce(max(codereseau), 0) + 1 FROM reseaux".as(scalar[Int].single)
        (SQL"""INSERT INTO reseaux (codereseau, libelle, mnemonique, codesandre, jobexecutionid)
              VALUES ($id, ${n.name}, ${n.mnemonic}, ${n.sandreCode}, ${n.jobExecutionId})""".executeUpdate(), id)
      }
  }
}
