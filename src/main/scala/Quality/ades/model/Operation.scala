/*
 * Defines the operation record and two ways to get one: the anorm `parser` turns a database row
 * from named columns into an `Operation`, and `toOperation` builds one from a
 * `SurfaceQualitometerOperationInput` plus caller-supplied ids. `toOperation` sets `id` to 0 and
 * resolves each optional reference by a fixed order of precedence, using `getDoubleValue` to widen
 * the integer support code.
 */
package Quality.ades.model

import Quality.surfaceQualitometer.domain.input.SurfaceQualitometerOperationInput
import anorm.SqlParser._
import anorm._
import org.joda.time.DateTime

/**
 * `start`, `hourStart`, `end` and `hourEnd` are vars, so these dates can be reassigned after
 * construction; every other field is fixed once built.
 */
case class Operation(id: Double, qualitometer: Double,
                     var start: DateTime, var hourStart: Option[DateTime] = None,
                     var end: Option[DateTime] = None, var hourEnd: Option[DateTime] = None, maj: Option[DateTime] = None,
                     comment: Option[String] = None, point: Option[Double] = None, producer: Option[Double] = None,
                     sampler: Option[Double] = None, support: Option[Double] = None,
                     localization: Option[String] = None, qualification: Option[Double] = None,
                     campaign: Option[Double] = None, status: Option[Double] = None,
                     codedeterminateur: Option[Double] = None, protocolebiologique: Option[Double] = None,
                     contactpreleveur: Option[Double] = None, contactdeterminateur: Option[Double] = None, jobexecutionid: Option[Int] = None,
                     accreditation: Option[String] = None, loginMaj: Option[String] = None)

object Operation {

  /**
   * `datedebut` is read as a non-optional `DateTime`, so a NULL there fails the row, while every
   * other column is read as an Option and NULL becomes None.
   */
  val parser: RowParser[Operation] = {
    double("codeoperation") ~
      double("codequalitometre") ~
      get[DateTime]("datedebut") ~
      get[Option[DateTime]]("heuredebut") ~
      get[Option[DateTime]]("datefin") ~
      get[Option[DateTime]]("heurefin") ~
      get[Option[DateTime]]("datemaj") ~
      get[Option[String]]("commentaires") ~
      get[Option[Double]]("codepoint") ~
      get[Option[Double]]("codeproducteur") ~
      get[Option[Double]]("codepreleveur") ~
      get[Option[Double]]("supportbiologique") ~
      get[Option[String]]("localisation") ~
      get[Option[Double]]("qualification") ~
      get[Option[Double]]("codeCampagne") ~
      get[Option[Double]]("statut") ~
      get[Option[Double]]("codedeterminateur") ~
      get[Option[Double]]("protocolebiologique") ~
      get[Option[Double]]("contactpreleveur") ~
      get[Option[Double]]("contactdeterminateur") ~
      get[Option[Int]]("jobexecutionid") ~
      get[Option[String]]("accreditation") ~
      get[Option[String]]("loginMaj")map{
      // The pattern binds values positionally, so its order must match the column chain above;
      // adding a column means changing the chain, this pattern and the constructor call together.
      case id~qualitometre~start~hourStart~end~hourEnd~maj~comment~point~producer~sampler~support~localization~qualification~campaign~status~codedeterminateur~protocolebiologique~contactpreleveur~contactdeterminateur~jobexecutionid~accreditation~loginMaj =>
        Operation(id, qualitometre,start,hourStart,end,hourEnd, maj,comment,point,producer, sampler,support,localization,qualification,campaign, status, codedeterminateur, protocolebiologique, contactpreleveur, contactdeterminateur, jobexecutionid, accreditation, loginMaj)
    }
  }

  def toOperation(surfaceQualitometerOperationInput: SurfaceQualitometerOperationInput, qualitometerId: Double,
                  producerId: Option[Double] = None,
                  qualitometerPointId: Option[Double] = None,
                  jobexecutionid: Option[Int] = None,
                  samplerId: Option[Double] = None,
                  defaultSampler: Option[Double] = None,
                  defaultProducer: Option[Double] = None,
                  idCampaign: Option[Double] = None): Operation =
    // `hourStart` and `start` both come from `dateOperation`, and `end` and `hourEnd` both from
    // `endDate`. Sampler takes `samplerId`, else the input `samplerCode` as a Double, else
    // `defaultSampler`; e.g. None with code Some(12) gives 12.0. Campaign prefers the input's
    // `campaignId` over the `idCampaign` argument. `maj`, `qualification` and `status` stay None.
    Operation(
      id = 0, qualitometer = qualitometerId,
      start = surfaceQualitometerOperationInput.dateOperation,
      hourStart = Some(surfaceQualitometerOperationInput.dateOperation),
      end = surfaceQualitometerOperationInput.endDate,
      hourEnd = surfaceQualitometerOperationInput.endDate,
      comment = surfaceQualitometerOperationInput.comment,
      point = qualitometerPointId,
      producer = producerId.orElse(defaultProducer),
      sampler = samplerId.orElse(surfaceQualitometerOperationInput.samplerCode.map(_.toDouble).orElse(defaultSampler)),
      support = getDoubleValue(surfaceQualitometerOperationInput.supportCode),
      localization = surfaceQualitometerOperationInput.localisation,
      campaign = surfaceQualitometerOperationInput.campaignId.orElse(idCampaign),
      jobexecutionid = jobexecutionid
    )

  /**
   * Widens an optional Int without changing presence: Some(7) gives Some(7.0), None gives None.
   */
  def getDoubleValue(value: Option[Int]): Option[Double] = value match {
    case Some(o) => Some(o.toDouble)
    case _ => None
  }
}
