// Stand-in for the maker's library fr.aquasys (not available): the piezometers (piezometres) and the other BSS codes
// their producers know them by (stations_intervenants.referenceinterne).
package fr.aquasys.daeau.piezometry.itf

import anorm._
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.piezometry.model.PiezometerCode
import fr.aquasys.utils.StationTypeUtil
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormPiezometerDaeau])
trait PiezometerDaeau {
  def getAllCodes(): Seq[PiezometerCode]

  def getAllOldOrNewBssCodes(): Seq[PiezometerCode]

  /** By code (codebss). */
  def find(code: String): Option[PiezometerCode]
}

@Singleton
class AnormPiezometerDaeau @Inject()(database: Database) extends PiezometerDaeau {
  override def getAllCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codepiezometre, codebss FROM piezometres WHERE codebss IS NOT NULL ORDER BY codepiezometre".as(PiezometerCode.parser.*)
  }

  override def getAllOldOrNewBssCodes(): Seq[PiezometerCode] = database.withConnection { implicit c =>
    SQL"""SELECT DISTINCT codestation, referenceinterne FROM stations_intervenants
          WHERE typestation = ${StationTypeUtil.PIEZOMETRY} AND referenceinterne IS NOT NULL ORDER BY codestation"""
      .as(PiezometerCode.parser.*)
  }

  override def find(code: String): Option[PiezometerCode] = database.withConnection { implicit c =>
    SQL"SELECT codepiezometre, codebss FROM piezometres WHERE codebss = $code ORDER BY codepiezometre LIMIT 1".as(PiezometerCode.parser.singleOpt)
  }
}
