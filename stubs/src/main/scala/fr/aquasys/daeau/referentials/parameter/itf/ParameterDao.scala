// Stand-in for the maker's library fr.aquasys (not available): the quality parameters' referential (the project's
// analyses_parametres).
package fr.aquasys.daeau.referentials.parameter.itf

import java.sql.Connection

import anorm.SqlParser._
import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.parameter.domain.ParameterInput
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import play.api.db.Database

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao {
  def getWC(code: String, c: Connection): Option[ParameterInput]

  def updateWC(parameter: ParameterInput, c: Connection): Int

  def createWC(parameter: ParameterInput, c: Connection): Int

  def create(parameter: ParameterInput): Int

  /** The code of the parameter that has this SISE-Eaux code. */
  def getCodeParametreBycodeSiseau(codeSiseau: String): Option[String]

  /** The highest numeric parameter code, 0 when there is none. */
  def getMaxCodeParametre: Double

  def get(code: String): Option[ParameterInput]

  /** The code of the parameter of that name. */
  def getCodeParametre(name: String): Option[String]
}

@Singleton
class AnormParameterDao @Inject()(database: Database) extends ParameterDao {
  private val parser = (str("code") ~ str("nom").? ~ SqlParser.get[Option[DateTime]]("datecreation") ~ SqlParser.get[Option[DateTime]]("datemaj") ~
    str("typeparametre").? ~ str("codesiseeaux").? ~ SqlParser.get[Option[Long]]("jobexecutionid")).map {
    case code ~ name ~ creation ~ update ~ physical ~ siseau ~ job =>
      ParameterInput(code, name.getOrElse(""), None, creation, update, isPhysical = physical, codeSiseau = siseau, qualiteParamId = job)
  }

  override def getWC(code: String, c: Connection): Option[ParameterInput] =
    SQL"SELECT * FROM analyses_parametres WHERE code = $code".as(parser.singleOpt)(c)

  override def updateWC(p: ParameterInput, c: Connection): Int =
    SQL"""UPDATE analyses_parametres SET nom = ${p.name}, datemaj = ${p.deletion.map(_.toDate)}, typeparametre = ${p.isPhysical},
          codesiseeaux = ${p.codeSiseau}, jobexecutionid = ${p.qualiteParamId} WHERE code = ${p.code}""".executeUpdate()(c)

  override def createWC(p: ParameterInput, c: Connection): Int =
    SQL"""INSERT INTO analyses_parametres (code, nom, libellecourt, libellelong, datecreation, datemaj, typeparametre, codesiseeaux,
            jobexecutionid)
          VALUES (${p.code}, ${p.name}, ${p.name}, ${p.name}, ${p.creation.map(_.toDate)}, ${p.deletion.map(_.toDate)},
            ${p.isPhysical}, ${p.codeSiseau}, ${p.qualiteParamId})""".executeUpdate()(c)

  override def create(parameter: ParameterInput): Int = database.withConnection(c => createWC(parameter, c))

  override def getCodeParametreBycodeSiseau(codeSiseau: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT code FROM analyses_parametres WHERE codesiseeaux = $codeSiseau ORDER BY code LIMIT 1".as(scalar[String].singleOpt)
  }

  override def getMaxCodeParametre: Double = database.withConnection { implicit c =>
    SQL"SELECT coalesce(max(code::numeric), 0) FROM analyses_parametres WHERE code ~ '^[0-9]+$$'".as(scalar[Double].single)
  }

  override def get(code: String): Option[ParameterInput] = database.withConnection(c => getWC(code, c))

  override def getCodeParametre(name: String): Option[String] = database.withConnection { implicit c =>
    SQL"SELECT code FROM analyses_parametres WHERE nom = $name ORDER BY code LIMIT 1".as(scalar[String].singleOpt)
  }
}
