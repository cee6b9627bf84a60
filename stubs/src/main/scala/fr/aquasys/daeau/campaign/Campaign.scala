// Stand-in for the maker's library fr.aquasys (not available): the campaigns (campagnes), their stations
// (campagnes_stations), parameters (campagnes_parametres) and plannings (campagnes_planifications, one row a station
// and parameter of a plan).
package fr.aquasys.daeau.campaign

package model {
  case class CampaignParameterPlan(parameterCode: String, fractionCode: Option[String], unitCode: Option[String],
                                   support: Option[String], insitu: Option[String])
}

package domain.input {
  import fr.aquasys.daeau.campaign.model.CampaignParameterPlan
  import org.joda.time.DateTime

  /** Dates are texts dd/MM/yyyy; contributor ids are texts. */
  case class CampaignInput(requestType: Option[String], codificationContext: Option[String], name: Option[String],
                           beginDate: Option[String], endDate: Option[String], marketReference: Option[String],
                           comment: Option[String], contactId: Option[String], p9: Option[String], laboId: Option[String],
                           payerId: Option[String], samplerId: Option[String], p13: Option[String], campaignType: Option[Int],
                           p15: Option[String], p16: Option[String], user: Option[String], requestDate: Option[DateTime],
                           status: Option[Int], sponsorId: Option[Int], p21: Option[String], p22: Option[String])

  case class CampaignStationInput(idStation: Long, p2: Option[String] = None, p3: Option[String] = None, p4: Option[String] = None,
                                  p5: Option[String] = None, p6: Option[String] = None)

  case class CampaignParameterInput(parameterCode: Option[String], unitCode: Option[String], support: Option[String],
                                    fractionCode: Option[String], p5: Option[String], p6: Option[String])

  case class CampaignPlanInput(startDate: DateTime, endDate: DateTime, comment: Option[String], stations: Seq[Long],
                               parameters: Seq[CampaignParameterPlan])
}

package itf {
  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.campaign.domain.input.{CampaignInput, CampaignParameterInput, CampaignPlanInput, CampaignStationInput}
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormCampaignDao])
  trait CampaignDao {
    /** The new campaign's id and the rows inserted. */
    def insert(campaignType: Int, campaign: CampaignInput, user: String): (Int, Int)
  }

  @Singleton
  class AnormCampaignDao @Inject()(database: Database) extends CampaignDao {
    override def insert(campaignType: Int, ci: CampaignInput, user: String): (Int, Int) = database.withConnection { implicit c =>
      val id = SQL"SELECT coalesce(max(id), 0) + 1 FROM campagnes".as(scalar[Int].single)
      val rows = SQL"""INSERT INTO campagnes (id, typecampagne, typedemande, contextecodification, nom, datedebut, datefin,
                         referencemarche, commentaire, contact, labo, payeur, preleveur, statut, commanditaire, datedemande,
                         loginmaj, datemaj)
                       VALUES ($id, $campaignType, ${ci.requestType}, ${ci.codificationContext}, ${ci.name}, ${ci.beginDate},
                         ${ci.endDate}, ${ci.marketReference}, ${ci.comment}, ${ci.contactId}, ${ci.laboId}, ${ci.payerId},
                         ${ci.samplerId}, ${ci.status}, ${ci.sponsorId}, ${ci.requestDate.map(_.toDate)}, $user, now())""".executeUpdate()
      (id, rows)
    }
  }

  @ImplementedBy(classOf[AnormCampaignStationDao])
  trait CampaignStationDao {
    def insert(idCampaign: Int, campaignType: Int, stations: Seq[CampaignStationInput]): Int
  }

  @Singleton
  class AnormCampaignStationDao @Inject()(database: Database) extends CampaignStationDao {
    override def insert(idCampaign: Int, campaignType: Int, stations: Seq[CampaignStationInput]): Int = database.withConnection { implicit c =>
      stations.map(s => SQL"""INSERT INTO campagnes_stations (idcampagne, typecampagne, idstation)
                              VALUES ($idCampaign, $campaignType, ${s.idStation})""".executeUpdate()).sum
    }
  }

  @ImplementedBy(classOf[AnormCampaignParameterDao])
  trait CampaignParameterDao {
    def insert(idCampaign: Int, parameters: Seq[CampaignParameterInput]): Int
  }

  @Singleton
  class AnormCampaignParameterDao @Inject()(database: Database) extends CampaignParameterDao {
    override def insert(idCampaign: Int, parameters: Seq[CampaignParameterInput]): Int = database.withConnection { implicit c =>
      parameters.map(p => SQL"""INSERT INTO campagnes_parametres (idcampagne, codeparametre, codeunite, codesupport, codefraction)
                                VALUES ($idCampaign, ${p.parameterCode}, ${p.unitCode}, ${p.support}, ${p.fractionCode})""".executeUpdate()).sum
    }
  }

  @ImplementedBy(classOf[AnormCampaignPlanningDao])
  trait CampaignPlanningDao {
    def createPlan(idCampaign: Long, plans: Seq[CampaignPlanInput]): Int
  }

  @Singleton
  class AnormCampaignPlanningDao @Inject()(database: Database) extends CampaignPlanningDao {
    override def createPlan(idCampaign: Long, plans: Seq[CampaignPlanInput]): Int = database.withTransaction { implicit c =>
      plans.zipWithIndex.map { case (plan, i) =>
        (for (station <- plan.stations; parameter <- plan.parameters) yield
          SQL"""INSERT INTO campagnes_planifications (idcampagne, idplan, datedebut, datefin, commentaire, idstation, codeparametre,
                  codefraction, codeunite, insitu)
                VALUES ($idCampaign, ${i + 1}, ${plan.startDate.toDate}, ${plan.endDate.toDate}, ${plan.comment}, $station,
                  ${parameter.parameterCode}, ${parameter.fractionCode}, ${parameter.unitCode}, ${parameter.insitu})""".executeUpdate()).sum
      }.sum
    }
  }
}
