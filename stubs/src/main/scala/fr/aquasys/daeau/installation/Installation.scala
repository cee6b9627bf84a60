// Stand-in for the maker's library fr.aquasys (not available): the installations (table aep_installations) with
// their cadastral data (lien_installations_info_geo), other locations (lien_installations_localisations),
// industrial sites (inst_sites_industriels) and the collection basins of treatment plants (inst_step_bassins).
package fr.aquasys.daeau.installation

package model {
  /** An installation with its coordinates and cadastral section and parcel. */
  case class InstallationWithGeo(id: Option[Int], code: Option[String], x: Option[Double], y: Option[Double],
                                 projection: Option[Double], section: Option[String], parcel: Option[String])

  /** Another location of an installation. */
  case class InstallationLocation(idInstallation: Int, x: Option[Double], y: Option[Double], projection: Option[Int])

  package industrialSite {
    /**
     * The industrial site of an installation. Callers name its slots in two ways; the second names (maxSeveso,
     * mainActivity, rejectionDecree, numberOfEmployee, isSubjectedToIED) are the same columns as SEVESOcategory,
     * naf, activityStatus, effectiveTranche and awaitingCertification, and win when set.
     */
    case class IndustrialSite(id: Option[Int] = None,
                              familyCode: Option[Int] = None,
                              SEVESOcategory: Option[Int] = None,
                              naf: Option[String] = None,
                              refurbishedSite: Option[Boolean] = None,
                              redevelopedSite: Option[Boolean] = None,
                              activityStatus: Option[Int] = None,
                              activityCode2: Option[String] = None,
                              activityCode3: Option[String] = None,
                              activityCode4: Option[String] = None,
                              staff: Option[Int] = None,
                              effectiveTranche: Option[Int] = None,
                              siret: Option[String] = None,
                              categoryActivity: Option[String] = None,
                              awaitingCertification: Option[Boolean] = None,
                              dischargeAgreement: Option[Boolean] = None,
                              agreementStartDate: Option[org.joda.time.DateTime] = None,
                              agreementEndDate: Option[org.joda.time.DateTime] = None,
                              maxSeveso: Option[Int] = None,
                              mainActivity: Option[String] = None,
                              priority: Option[Int] = None,
                              idPriorityReason: Option[Int] = None,
                              rejectionDecree: Option[Int] = None,
                              siteCategory: Option[Int] = None,
                              idSubCategory: Option[Int] = None,
                              capacity: Option[String] = None,
                              codeItem2550: Option[Int] = None,
                              numberOfEmployee: Option[Int] = None,
                              purgeRequired: Option[Boolean] = None,
                              isSubjectedToIED: Option[Boolean] = None,
                              idIELicensingType: Option[Int] = None,
                              idIEEnterpriseType: Option[Int] = None,
                              idTypeActivityDangerous: Option[Int] = None) {
      def sevesoCode: Option[Int] = maxSeveso.orElse(SEVESOcategory)

      def icpe: Option[Boolean] = isSubjectedToIED.orElse(awaitingCertification)
    }
  }
}

package itf {
  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.installation.domain.InstallationWithLinks
  import fr.aquasys.daeau.installation.model.industrialSite.IndustrialSite
  import fr.aquasys.daeau.installation.model.{InstallationLocation, InstallationWithGeo}
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormInstallationDao])
  trait InstallationDao {
    def getAllInstallationWithGeo: Seq[InstallationWithGeo]

    def get(code: String): Option[InstallationWithLinks]

    def updateInstallation(inst: InstallationWithLinks): Int

    /** Gives the new installation's id (max + 1) and the rows written. */
    def insert(inst: InstallationWithLinks): (Int, Int)
  }

  @Singleton
  class AnormInstallationDao @Inject()(database: Database) extends InstallationDao {
    override def getAllInstallationWithGeo: Seq[InstallationWithGeo] = database.withConnection { implicit c =>
      SQL"""SELECT i.codeinstallation, i.identifiant, i.x, i.y, i.typeprojection, g.section, g.parcelle
            FROM aep_installations i LEFT JOIN lien_installations_info_geo g ON g.codeinstallation = i.codeinstallation
            ORDER BY i.codeinstallation""".as((SqlParser.get[Option[Int]]("codeinstallation") ~ SqlParser.get[Option[String]]("identifiant") ~
        SqlParser.get[Option[Double]]("x") ~ SqlParser.get[Option[Double]]("y") ~ SqlParser.get[Option[Double]]("typeprojection") ~
        SqlParser.get[Option[String]]("section") ~ SqlParser.get[Option[String]]("parcelle") map {
        case id ~ code ~ x ~ y ~ projection ~ section ~ parcel => InstallationWithGeo(id, code, x, y, projection, section, parcel)
      }).*)
    }

    override def get(code: String): Option[InstallationWithLinks] = database.withConnection { implicit c =>
      SQL"""SELECT codeinstallation, identifiant, nom, typeinstallation, x, y, codecommune, jobexecutionid FROM aep_installations
            WHERE identifiant = $code ORDER BY codeinstallation LIMIT 1""".as((int(1) ~ SqlParser.get[Option[String]](2) ~
        SqlParser.get[Option[String]](3) ~ SqlParser.get[Option[Int]](4) ~ SqlParser.get[Option[Double]](5) ~
        SqlParser.get[Option[Double]](6) ~ SqlParser.get[Option[String]](7) ~ SqlParser.get[Option[Int]](8) map {
        case id ~ code ~ name ~ typ ~ x ~ y ~ town ~ job => InstallationWithLinks(Some(id), code, name, typ, x, y, town, job)
      }).singleOpt)
    }

    override def updateInstallation(inst: InstallationWithLinks): Int = database.withConnection { implicit c =>
      SQL"""UPDATE aep_installations SET identifiant = ${inst.code}, nom = ${inst.name}, typeinstallation = ${inst.installationType},
            x = ${inst.x}, y = ${inst.y}, codecommune = ${inst.townCode}, datemaj = now() WHERE codeinstallation = ${inst.id}""".executeUpdate()
    }

    override def insert(inst: InstallationWithLinks): (Int, Int) = database.withTransaction { implicit c =>
      val id = SQL"SELECT coalesce(max(codeinstallation) + 1, 1) FROM aep_installations".as(scalar[Int].single)
      (id, SQL"""INSERT INTO aep_installations (codeinstallation, identifiant, nom, typeinstallation, x, y, codecommune, jobexecutionid, datemaj)
                 VALUES ($id, ${inst.code}, ${inst.name}, ${inst.installationType}, ${inst.x}, ${inst.y}, ${inst.townCode},
                   ${inst.jobExecutionId}, now())""".executeUpdate())
    }
  }

  @ImplementedBy(classOf[AnormLocationInstLinkDao])
  trait LocationInstLinkDao {
    def getLocations(idInstallation: Int): Seq[InstallationLocation]
  }

  @Singleton
  class AnormLocationInstLinkDao @Inject()(database: Database) extends LocationInstLinkDao {
    override def getLocations(idInstallation: Int): Seq[InstallationLocation] = database.withConnection { implicit c =>
      SQL"""SELECT codeinstallation, x, y, typeprojection FROM lien_installations_localisations
            WHERE codeinstallation = $idInstallation ORDER BY ordre""".as((int("codeinstallation") ~ SqlParser.get[Option[Double]]("x") ~
        SqlParser.get[Option[Double]]("y") ~ SqlParser.get[Option[Int]]("typeprojection") map {
        case id ~ x ~ y ~ projection => InstallationLocation(id, x, y, projection)
      }).*)
    }
  }

  @ImplementedBy(classOf[AnormIndustrialSiteDao])
  trait IndustrialSiteDao {
    def get(idInstallation: Int): Option[IndustrialSite]

    def updateIndustrialSite(site: IndustrialSite): Int

    def createIndustrialSite(site: IndustrialSite, idInstallation: Int): Int
  }

  @Singleton
  class AnormIndustrialSiteDao @Inject()(database: Database) extends IndustrialSiteDao {
    private val parser: RowParser[IndustrialSite] =
      int("codeinstallation") ~ SqlParser.get[Option[Int]]("codefamille") ~ SqlParser.get[Option[Int]]("categorieseveso") ~
        SqlParser.get[Option[String]]("codeactivite") ~ SqlParser.get[Option[Boolean]]("sitereamenage") ~ SqlParser.get[Option[Boolean]]("sitereaffecte") ~
        SqlParser.get[Option[Int]]("statutactivite") ~ SqlParser.get[Option[String]]("codeactivite2") ~ SqlParser.get[Option[String]]("codeactivite3") ~
        SqlParser.get[Option[String]]("codeactivite4") ~ SqlParser.get[Option[Int]]("effectif") ~ SqlParser.get[Option[Int]]("trancheeffectif") ~
        SqlParser.get[Option[String]]("siret") ~ SqlParser.get[Option[String]]("categorieactivite") ~ SqlParser.get[Option[Boolean]]("icpe") ~
        SqlParser.get[Option[Int]]("priorite") ~ SqlParser.get[Option[Int]]("categoriesite") map {
        case id ~ family ~ seveso ~ naf ~ refurbished ~ redeveloped ~ status ~ code2 ~ code3 ~ code4 ~ staff ~ tranche ~
          siret ~ category ~ icpe ~ priority ~ siteCategory =>
          IndustrialSite(Some(id), family, seveso, naf, refurbished, redeveloped, status, code2, code3, code4, staff, tranche,
            siret, category, icpe, priority = priority, siteCategory = siteCategory)
      }

    override def get(idInstallation: Int): Option[IndustrialSite] = database.withConnection { implicit c =>
      SQL"SELECT * FROM inst_sites_industriels WHERE codeinstallation = $idInstallation".as(parser.singleOpt)
    }

    private def values(s: IndustrialSite): Seq[NamedParameter] = Seq[NamedParameter](
      "family" -> s.familyCode, "seveso" -> s.maxSeveso.orElse(s.SEVESOcategory), "naf" -> s.mainActivity.orElse(s.naf),
      "refurbished" -> s.refurbishedSite, "redeveloped" -> s.redevelopedSite, "status" -> s.rejectionDecree.orElse(s.activityStatus),
      "code2" -> s.activityCode2, "code3" -> s.activityCode3, "code4" -> s.activityCode4, "staff" -> s.staff,
      "tranche" -> s.numberOfEmployee.orElse(s.effectiveTranche), "siret" -> s.siret, "category" -> s.categoryActivity,
      "icpe" -> s.isSubjectedToIED.orElse(s.awaitingCertification), "priority" -> s.priority, "siteCategory" -> s.siteCategory)

    override def updateIndustrialSite(site: IndustrialSite): Int = database.withConnection { implicit c =>
      SQL("""UPDATE inst_sites_industriels SET codefamille = {family}, categorieseveso = {seveso}, codeactivite = {naf},
              sitereamenage = {refurbished}, sitereaffecte = {redeveloped}, statutactivite = {status}, codeactivite2 = {code2},
              codeactivite3 = {code3}, codeactivite4 = {code4}, effectif = {staff}, trancheeffectif = {tranche}, siret = {siret},
              categorieactivite = {category}, icpe = {icpe}, priorite = {priority}, categoriesite = {siteCategory}
            WHERE codeinstallation = {id}""").on(values(site) :+ ("id" -> site.id.getOrElse(-1): NamedParameter): _*).executeUpdate()
    }

    override def createIndustrialSite(site: IndustrialSite, idInstallation: Int): Int = database.withConnection { implicit c =>
      SQL("""INSERT INTO inst_sites_industriels (codeinstallation, codefamille, categorieseveso, codeactivite, sitereamenage,
              sitereaffecte, statutactivite, codeactivite2, codeactivite3, codeactivite4, effectif, trancheeffectif, siret,
              categorieactivite, icpe, priorite, categoriesite)
            VALUES ({id}, {family}, {seveso}, {naf}, {refurbished}, {redeveloped}, {status}, {code2}, {code3}, {code4}, {staff},
              {tranche}, {siret}, {category}, {icpe}, {priority}, {siteCategory})""")
        .on(values(site) :+ ("id" -> idInstallation: NamedParameter): _*).executeUpdate()
    }
  }
}

package links.STEP.collectionBasins {
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.job.model.JobState
  import fr.aquasys.utils.JobLogUtil
  import fr.aquasys.utils.readFileUtil.FileData
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormSTEPCollectionBasinDao])
  trait STEPCollectionBasinDao {
    /**
     * Replaces the collection basins of a treatment plant with the rows of a sheet: code, name, city code, network
     * type, connected population, network length (km), x, y. Rows without a code are left out.
     */
    def importBasins(data: Seq[Seq[FileData]], idInstallation: Long, jobExecutionId: Long): Int
  }

  @Singleton
  class AnormSTEPCollectionBasinDao @Inject()(database: Database, jobLogUtil: JobLogUtil) extends STEPCollectionBasinDao {
    override def importBasins(data: Seq[Seq[FileData]], idInstallation: Long, jobExecutionId: Long): Int = {
      val rows = data.filter(_.headOption.exists(_.stringValue.isDefined))
      val inserted = database.withTransaction { implicit c =>
        SQL"DELETE FROM inst_step_bassins WHERE codeinstallation = $idInstallation".executeUpdate()
        rows.map { row =>
          def text(i: Int) = row.lift(i).flatMap(_.stringValue)
          def number(i: Int) = row.lift(i).flatMap(_.value)
          SQL"""INSERT INTO inst_step_bassins (codeinstallation, code, nom, codecommune, typereseau, population, longueur, x, y, jobexecutionid)
                VALUES ($idInstallation, ${text(0)}, ${text(1)}, ${text(2)}, ${text(3)}, ${number(4).map(_.toInt)}, ${number(5)},
                  ${number(6)}, ${number(7)}, $jobExecutionId)""".executeUpdate()
        }.sum
      }
      jobLogUtil.log(jobExecutionId, JobState.SUCCESS, s"$inserted collection basins imported", idInstallation.toString)
      inserted
    }
  }
}
