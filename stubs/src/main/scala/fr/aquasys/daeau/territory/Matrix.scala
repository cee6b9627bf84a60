// Stand-in for the maker's library fr.aquasys (not available): the reference matrix of the territory (table
// agri_matrice_ref: one value per culture, code, succession type, driving mode and indicator).
package fr.aquasys.daeau.territory.matrix

package model {
  case class MatriceRefData(idCulture: Int, code: String, successionType: Int, idDrivingMode: Int, idIndicator: Int,
                            value: Option[Double])
}

package itf {
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.territory.matrix.model.MatriceRefData
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormMatriceRefDao])
  trait MatriceRefDao {
    /** Updates the value of each line's key, or inserts the line; returns the lines written. */
    def insertOrUpdateMultiple(lines: Seq[MatriceRefData]): Int
  }

  @Singleton
  class AnormMatriceRefDao @Inject()(database: Database) extends MatriceRefDao {
    override def insertOrUpdateMultiple(lines: Seq[MatriceRefData]): Int = database.withTransaction { implicit c =>
      lines.map { l =>
        val updated = SQL"""UPDATE agri_matrice_ref SET valeur = ${l.value}
                            WHERE idculture = ${l.idCulture} AND code = ${l.code} AND typesuccession = ${l.successionType}
                              AND idmodeconduite = ${l.idDrivingMode} AND idindicateur = ${l.idIndicator}""".executeUpdate()
        if (updated > 0) updated
        else SQL"""INSERT INTO agri_matrice_ref (idculture, code, typesuccession, idmodeconduite, idindicateur, valeur)
                   VALUES (${l.idCulture}, ${l.code}, ${l.successionType}, ${l.idDrivingMode}, ${l.idIndicator}, ${l.value})""".executeUpdate()
      }.sum
    }
  }
}
