// Stand-in for the maker's library fr.aquasys (not available): the treatment-plant (STEP) data of an installation
// (table inst_step, one row per installation).
package fr.aquasys.daeau.installation

package model {
  case class InstallationSTEP(idStation: Long,
                              stepType: Option[Int] = None,
                              sanitationAgglomeration: Option[String] = None,
                              collectionSystem: Option[String] = None,
                              treatmentSector: Option[Int] = None,
                              nominalCapacity: Option[Double] = None,
                              maxLoad: Option[Double] = None,
                              nominalFlow: Option[Double] = None,
                              receivingEnvironment: Option[String] = None,
                              sensitiveArea: Option[String] = None,
                              regulation: Option[String] = None,
                              operator: Option[String] = None,
                              owner: Option[String] = None,
                              instructorService: Option[String] = None,
                              selfMonitoring: Option[Boolean] = None,
                              compliance: Option[Boolean] = None,
                              requiredTreatment: Option[String] = None,
                              treatmentMode: Option[String] = None,
                              outfallX: Option[Double] = None,
                              outfallY: Option[Double] = None,
                              outfallProjection: Option[Int] = None,
                              sludgeTreatment: Option[String] = None,
                              sludgeDestination: Option[String] = None,
                              connectedPopulation: Option[Int] = None,
                              networkLength: Option[Double] = None,
                              comment: Option[String] = None)
}

package domain.STEP {
  import fr.aquasys.daeau.installation.model.InstallationSTEP

  case class STEPWithLinks(step: InstallationSTEP)
}

package itf {
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.installation.domain.STEP.STEPWithLinks
  import fr.aquasys.daeau.installation.model.InstallationSTEP
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormInstallationSTEPDao])
  trait InstallationSTEPDao {
    def get(idInstallation: Int): Option[InstallationSTEP]

    def update(step: STEPWithLinks): Int

    def insert(step: STEPWithLinks): Int
  }

  @Singleton
  class AnormInstallationSTEPDao @Inject()(database: Database) extends InstallationSTEPDao {
    // the table's columns, in the order of InstallationSTEP's fields
    private val columns = Seq("codeinstallation", "typestep", "agglomeration", "systemecollecte", "filiere",
      "capacitenominale", "chargemax", "debitnominal", "milieurecepteur", "zonesensible", "reglementation", "exploitant",
      "maitreouvrage", "serviceinstructeur", "autosurveillance", "conformite", "traitementrequis", "modetraitement",
      "xrejet", "yrejet", "projectionrejet", "traitementboues", "destinationboues", "populationraccordee",
      "longueurreseau", "commentaire")
    private val fields = InstallationSTEP(0).productElementNames.toSeq
    private val parser: RowParser[InstallationSTEP] =
      Macro.namedParser[InstallationSTEP](Macro.ColumnNaming(field => columns(fields.indexOf(field))))
    private implicit val toParameters: ToParameterList[InstallationSTEP] = Macro.toParameters[InstallationSTEP]()

    override def get(idInstallation: Int): Option[InstallationSTEP] = database.withConnection { implicit c =>
      SQL"SELECT * FROM inst_step WHERE codeinstallation = $idInstallation".as(parser.singleOpt)
    }

    override def update(step: STEPWithLinks): Int = database.withConnection { implicit c =>
      SQL(s"UPDATE inst_step SET ${columns.zip(fields).tail.map { case (col, f) => s"$col = {$f}" }.mkString(", ")} " +
        "WHERE codeinstallation = {idStation}").bind(step.step).executeUpdate()
    }

    override def insert(step: STEPWithLinks): Int = database.withConnection { implicit c =>
      SQL(s"INSERT INTO inst_step (${columns.mkString(", ")}) VALUES (${fields.map(f => s"{$f}").mkString(", ")})")
        .bind(step.step).executeUpdate()
    }
  }
}
