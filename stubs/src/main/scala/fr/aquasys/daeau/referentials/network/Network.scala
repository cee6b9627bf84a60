// Stand-in for the maker's library fr.aquasys (not available): the networks' referential (table reseaux).
package fr.aquasys.daeau.referentials.network

package model {
  case class Network(id: Int, name: Option[String] = None, mnemonic: Option[String] = None, sandreCode: Option[String] = None,
                     jobExecutionId: Option[Long] = None)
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
  }
}
