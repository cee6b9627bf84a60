// Stand-in for the maker's library fr.aquasys (not available): the measure networks' referential (table reseaux).
package fr.aquasys.daeau.referentials.network

package model {
  /** code: codereseau, 0 while not stored; sandreCode: the network's Sandre code (codesandre). */
  case class Network(code: Int,
                     name: Option[String] = None,
                     mnemonic: Option[String] = None,
                     sandreCode: Option[String] = None,
                     jobExecutionId: Option[Long] = None)
}

package dao {
  import java.sql.Connection

  import anorm.SqlParser.scalar
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.network.model.Network
  import javax.inject.Singleton

  @ImplementedBy(classOf[AnormNetworkDao])
  trait NetworkDao {
    /** Creates the networks not known by their Sandre code; returns Sandre code -> codereseau for every one given. */
    def createNetworksWC(networks: Seq[Network], user: Option[String])(implicit c: Connection): Map[String, Int]
  }

  @Singleton
  class AnormNetworkDao extends NetworkDao {
    override def createNetworksWC(networks: Seq[Network], user: Option[String])(implicit c: Connection): Map[String, Int] =
      networks.filter(_.sandreCode.exists(_.nonEmpty)).groupBy(_.sandreCode.get).map { case (sandreCode, same) =>
        val id = SQL"SELECT min(codereseau) FROM reseaux WHERE codesandre = $sandreCode".as(scalar[Int].singleOpt).getOrElse {
          val network = same.head
          val newId = SQL"SELECT coalesce(max(codereseau), 0) + 1 FROM reseaux".as(scalar[Int].single)
          SQL"""INSERT INTO reseaux (codereseau, libelle, mnemonique, codesandre)
                VALUES ($newId, ${network.name}, ${network.mnemonic}, $sandreCode)""".executeUpdate()
          newId
        }
        sandreCode -> id
      }
  }
}
