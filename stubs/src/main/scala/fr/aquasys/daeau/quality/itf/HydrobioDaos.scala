// Stand-in for the maker's library fr.aquasys (not available): the DAOs of the quality stations' hydrobiology: indices
// (qualitometres_operations_resultats), taxon lists (qualitometres_listes), fish observations
// (qualitometres_operations_observation, _lot, _ambiance), quality states (etats_qualite, qualitometres_etats) and the
// operations' environmental conditions (qualitometres_points_operations_env).
package fr.aquasys.daeau.quality.itf

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.quality.domain.input.EnvironmentalConditionInput
import fr.aquasys.daeau.quality.model._
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

/** Inserts rows of a table from a case class, its fields in the columns of the same name (lower case) but the renamed ones. */
private[itf] object RowInsert {
  def apply[T](table: String, rows: Seq[T], renames: Map[String, String] = Map())(implicit toParams: ToParameterList[T],
                                                                               c: Connection): Int =
    rows.map { row =>
      val params = toParams(row).map(p => p.copy(name = renames.getOrElse(p.name, p.name.toLowerCase)))
      SQL(s"INSERT INTO $table (${params.map(_.name).mkString(", ")}) VALUES (${params.map(p => s"{${p.name}}").mkString(", ")})")
        .on(params: _*).executeUpdate()
    }.sum
}

@ImplementedBy(classOf[AnormIndicesDao])
trait IndicesDao {
  def getOperationIndices(qualitometerId: Double, operationId: Double): Seq[Indice]

  /** Deletes the computed index of that station, operation and parameter. */
  def deleteOperationIndiceCalcule(qualitometerId: Double, operationId: Double, parameter: Double): Int

  def insertOperationIndice(indice: Indice, user: String): Int
}

@Singleton
class AnormIndicesDao @Inject()(database: Database) extends IndicesDao {
  private val parser = (get[Option[Double]]("codequalitometre") ~ get[Option[Double]]("codeoperation") ~ get[Option[Int]]("codetypesupport") ~
    get[Option[Double]]("codeparametre") ~ get[Option[String]]("nom") ~ get[Option[Double]]("resultat") ~ get[Option[String]]("remarque") ~
    get[Option[String]]("codequalification") ~ get[Option[Boolean]]("calcule") ~ get[Option[Long]]("jobexecutionid")).map {
    case q ~ o ~ s ~ p ~ n ~ r ~ rem ~ qual ~ dc ~ job => Indice(q, o, s, p, n, r, remark = rem, centralized = qual, dc = dc, jobExeId = job)
  }

  override def getOperationIndices(qualitometerId: Double, operationId: Double): Seq[Indice] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM qualitometres_operations_resultats WHERE codequalitometre = $qualitometerId AND codeoperation = $operationId
          ORDER BY id""".as(parser.*)
  }

  override def deleteOperationIndiceCalcule(qualitometerId: Double, operationId: Double, parameter: Double): Int =
    database.withConnection { implicit c =>
      SQL"""DELETE FROM qualitometres_operations_resultats WHERE codequalitometre = $qualitometerId AND codeoperation = $operationId
            AND codeparametre = $parameter AND calcule""".executeUpdate()
    }

  override def insertOperationIndice(i: Indice, user: String): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO qualitometres_operations_resultats (id, codequalitometre, codeoperation, codetypesupport, codeparametre, nom,
            resultat, remarque, codequalification, calcule, jobexecutionid, loginmaj, datemaj)
          VALUES ((SELECT coalesce(max(id), 0) + 1 FROM qualitometres_operations_resultats), ${i.idQualito}, ${i.operationId},
            ${i.idTypeSupport}, ${i.parameter}, ${i.name}, ${i.result}, ${i.remark}, ${i.centralized}, ${i.dc}, ${i.jobExeId}, $user,
            now())""".executeUpdate()
  }
}

@ImplementedBy(classOf[AnormHydrobioDao])
trait HydrobioDao {
  def getOperationList(qualitometerId: Int, operationId: Int): Seq[QualitometerOperationList]

  /** Replaces the line of the same station, operation and taxon, or adds it. */
  def createOrUpdateOperationList(list: QualitometerOperationList): Int

  def createOperationObservations(observations: Seq[HydrobioOperationObservation]): Int

  def createOperationObservationsAmbiance(ambiances: Seq[HydrobioOperationObservationAmbiance]): Int

  def createOperationObservationsLot(lots: Seq[HydrobioOperationObservationLot]): Int
}

@Singleton
class AnormHydrobioDao @Inject()(database: Database) extends HydrobioDao {
  private val listColumns = Map("qualitometer" -> "codequalitometre", "operation" -> "codeoperation", "codeList" -> "codeliste",
    "taxon" -> "codetaxon", "nbr" -> "denombrementa", "cpNbr" -> "denombrementb", "cpNbr2" -> "denombrementc")
  private val observationColumns = Map("qualitometer" -> "codequalitometres", "operation" -> "codeoperation")

  override def getOperationList(qualitometerId: Int, operationId: Int): Seq[QualitometerOperationList] = database.withConnection { implicit c =>
    SQL"""SELECT * FROM qualitometres_listes WHERE codequalitometre = $qualitometerId AND codeoperation = $operationId
          ORDER BY codeliste""".as(Macro.parser[QualitometerOperationList](
      "codequalitometre", "codeoperation", "codeliste", "p4", "codetaxon", "denombrementa", "biovol", "denombrementb", "cpbiovol",
      "denombrementc", "cpbiovol2", "nbr90", "p13", "p14", "p15", "biovol90", "nbr10", "vnbr1", "vnbr2", "vnbr3", "vnbr4", "vnbr5",
      "vnbr6", "vnbr7", "vnbr8", "vnbr9", "vnbr10", "vnbr11", "vnbr12", "vnbr13").*)
  }

  override def createOrUpdateOperationList(list: QualitometerOperationList): Int = database.withTransaction { implicit c =>
    val old = SQL"""SELECT codeliste FROM qualitometres_listes WHERE codequalitometre = ${list.qualitometer}
                    AND codeoperation = ${list.operation} AND codetaxon IS NOT DISTINCT FROM ${list.taxon}""".as(scalar[Double].singleOpt)
    SQL"""DELETE FROM qualitometres_listes WHERE codequalitometre = ${list.qualitometer} AND codeoperation = ${list.operation}
          AND codetaxon IS NOT DISTINCT FROM ${list.taxon}""".executeUpdate()
    val codeList = old.orElse(Some(list.codeList).filter(_ > 0))
      .getOrElse(SQL"SELECT coalesce(max(codeliste), 0) + 1 FROM qualitometres_listes".as(scalar[Double].single))
    implicit val params: ToParameterList[QualitometerOperationList] = Macro.toParameters[QualitometerOperationList]()
    RowInsert("qualitometres_listes", Seq(list.copy(codeList = codeList)), listColumns)
  }

  override def createOperationObservations(observations: Seq[HydrobioOperationObservation]): Int = database.withConnection { implicit c =>
    implicit val params: ToParameterList[HydrobioOperationObservation] = Macro.toParameters[HydrobioOperationObservation]()
    RowInsert("qualitometres_operations_observation", observations, observationColumns)
  }

  override def createOperationObservationsAmbiance(ambiances: Seq[HydrobioOperationObservationAmbiance]): Int = database.withConnection { implicit c =>
    implicit val params: ToParameterList[HydrobioOperationObservationAmbiance] = Macro.toParameters[HydrobioOperationObservationAmbiance]()
    RowInsert("qualitometres_operations_observation_ambiance", ambiances, observationColumns)
  }

  override def createOperationObservationsLot(lots: Seq[HydrobioOperationObservationLot]): Int = database.withConnection { implicit c =>
    implicit val params: ToParameterList[HydrobioOperationObservationLot] = Macro.toParameters[HydrobioOperationObservationLot]()
    RowInsert("qualitometres_operations_observation_lot", lots, observationColumns)
  }
}

@ImplementedBy(classOf[AnormQualityStateDao])
trait QualityStateDao {
  def getAllQualityState: Seq[QualityState]

  def getQualitometerStates(qualitometerId: Double): Seq[QualitometerState]

  /** Sets these states of the station: each replaces the one of the same state type and date. */
  def updateQualitometerStates(qualitometerId: Double, states: Seq[QualitometerState]): Int

  def create(state: QualitometerState): Int

  def delete(qualitometerId: Double, stateId: Double, date: Option[DateTime]): Int
}

@Singleton
class AnormQualityStateDao @Inject()(database: Database) extends QualityStateDao {
  override def getAllQualityState: Seq[QualityState] = database.withConnection { implicit c =>
    SQL"SELECT id, codenational, libelle FROM etats_qualite ORDER BY id".as(Macro.parser[QualityState]("id", "codenational", "libelle").*)
  }

  override def getQualitometerStates(qualitometerId: Double): Seq[QualitometerState] = database.withConnection { implicit c =>
    SQL"""SELECT codequalitometre, codeetat, dateetat, valeur, objeteval FROM qualitometres_etats WHERE codequalitometre = $qualitometerId
          ORDER BY dateetat, codeetat""".as((double(1) ~ double(2) ~ get[Option[DateTime]](3) ~ get[Option[Double]](4) ~
      get[Option[String]](5)).map { case q ~ s ~ d ~ v ~ o => QualitometerState(q, s, d, v, objectEval = o) }.*)
  }

  override def updateQualitometerStates(qualitometerId: Double, states: Seq[QualitometerState]): Int = database.withTransaction { implicit c =>
    states.map { s =>
      deleteWC(qualitometerId, s.stateId, s.date)
      createWC(s.copy(qualitometerId = qualitometerId))
    }.sum
  }

  override def create(state: QualitometerState): Int = database.withConnection(implicit c => createWC(state))

  override def delete(qualitometerId: Double, stateId: Double, date: Option[DateTime]): Int = database.withConnection { implicit c =>
    deleteWC(qualitometerId, stateId, date)
  }

  private def createWC(s: QualitometerState)(implicit c: Connection): Int =
    SQL"""INSERT INTO qualitometres_etats (codequalitometre, codeetat, dateetat, valeur, objeteval)
          VALUES (${s.qualitometerId}, ${s.stateId}, ${s.date.map(_.toDate)}, ${s.value}, ${s.objectEval})""".executeUpdate()

  private def deleteWC(qualitometerId: Double, stateId: Double, date: Option[DateTime])(implicit c: Connection): Int =
    SQL"""DELETE FROM qualitometres_etats WHERE codequalitometre = $qualitometerId AND codeetat = $stateId
          AND dateetat IS NOT DISTINCT FROM ${date.map(_.toDate)}""".executeUpdate()
}

@ImplementedBy(classOf[AnormEnvironmentalConditionDao])
trait EnvironmentalConditionDao {
  def getAll(qualitometerId: Double, operationId: Double): Seq[EnvironmentalCondition]

  def create(qualitometerId: Double, operationId: Double, input: EnvironmentalConditionInput): Int
}

@Singleton
class AnormEnvironmentalConditionDao @Inject()(database: Database) extends EnvironmentalConditionDao {
  override def getAll(qualitometerId: Double, operationId: Double): Seq[EnvironmentalCondition] = database.withConnection { implicit c =>
    SQL"""SELECT codequalitometre, codeoperation, datemesure, heuremesure, codequalification, codestatut, codeparametre, valeur
          FROM qualitometres_points_operations_env WHERE codequalitometre = $qualitometerId AND codeoperation = $operationId"""
      .as(Macro.parser[EnvironmentalCondition]("codequalitometre", "codeoperation", "datemesure", "heuremesure", "codequalification",
        "codestatut", "codeparametre", "valeur").*)
  }

  override def create(qualitometerId: Double, operationId: Double, i: EnvironmentalConditionInput): Int = database.withConnection { implicit c =>
    SQL"""INSERT INTO qualitometres_points_operations_env (codequalitometre, codeoperation, datemesure, heuremesure, codequalification,
            codestatut, codeparametre, valeur)
          VALUES ($qualitometerId, $operationId, ${i.date.map(_.toDate)}, ${i.time.map(_.toDate)}, ${i.qualification}, ${i.status},
            ${i.parameterCode}, ${i.value})""".executeUpdate()
  }
}
