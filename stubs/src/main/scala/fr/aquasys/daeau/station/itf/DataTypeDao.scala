// Stand-in for the maker's library fr.aquasys (not available): the data types of the chronicles (types_donnees).
package fr.aquasys.daeau.station.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.station.model.DataType
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormDataTypeDao])
trait DataTypeDao {
  def getDataTypesByProject(project: String): Seq[DataType]

  /** The data types of the piezometers' (SIES), hydrometric stations' (SIH) and pluviometers' (SIP) chronicles. */
  def getPiezoDataTypes: Seq[DataType]

  def getHydroDataTypes: Seq[DataType]

  def getPluvioDataTypes: Seq[DataType]
}

@Singleton
class AnormDataTypeDao @Inject()(database: Database) extends DataTypeDao {
  override def getDataTypesByProject(project: String): Seq[DataType] = database.withConnection { implicit c =>
    SQL"SELECT id, projet, nom, suivichronique, increment, seuilraz FROM types_donnees WHERE projet = $project ORDER BY id"
      .as(DataType.parser.*)
  }

  override def getPiezoDataTypes: Seq[DataType] = getDataTypesByProject("SIES")

  override def getHydroDataTypes: Seq[DataType] = getDataTypesByProject("SIH")

  override def getPluvioDataTypes: Seq[DataType] = getDataTypesByProject("SIP")
}
