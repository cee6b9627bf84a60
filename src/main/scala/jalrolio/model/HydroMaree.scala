/*
 * Holds one station's tide data for a single date: times and heights of morning and evening high
 * and low water, the two coefficients, and an optional job execution id. Only the station and date
 * are required. The companion object supplies the JSON format.
 */
package jalrolio.model

import org.joda.time.DateTime
import fr.aquasys.utils.DateTimeFormatUtil._

/**
  * HydroMaree object
  *
  * @param codestation codestation
  */
case class HydroMaree (codestation: Int, dateMaree : DateTime, heure_pm_matin : Option[DateTime] = None,
                       hauteur_pm_matin : Option[Double] = None, heure_bm_matin : Option[DateTime] = None,
                       hauteur_bm_matin : Option[Double] = None, heure_pm_soir : Option[DateTime] = None,
                       hauteur_pm_soir : Option[Double] = None, heure_bm_soir : Option[DateTime] = None,
                       hauteur_bm_soir : Option[Double] = None, coefficient_matin : Option[Int] = None,
                       coefficient_soir : Option[Int] = None,
                       jobExecutionId: Option[Long] = None)

/**
  * HydroMaree's companion object
  */
object HydroMaree{

  import ai.x.play.json.Encoders.encoder
  import ai.x.play.json.Jsonx
  import play.api.libs.json.Format

  /**
   * The implicit Format both reads and writes JSON, despite its name, so any Play JSON conversion
   * of HydroMaree in scope uses it.
   */
  implicit val writes: Format[HydroMaree] = Jsonx.formatCaseClass[HydroMaree]
}
