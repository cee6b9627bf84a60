/*
 * Stores one tide record per station and date in stations_hydro_maree through Anorm. insert first
 * calls delete with the same record and then inserts it, so a second write for that station and
 * date replaces the first. delete opens its own connection from the injected Database instead of
 * sharing the one insert holds.
 */
package jalrolio.dao

import anorm.SqlStringInterpolation
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import jalrolio.model.HydroMaree

import javax.inject.Inject

class AnormStationsHydroMaree  @Inject()(implicit database: Database, LogUtil: LogUtil)
 extends StationsHydroMaree{

  /**
   * Returns only the insert's affected row count, usually 1; the count returned by delete is
   * discarded.
   */
  override def insert(tide: HydroMaree): Int = database.withConnection{ implicit c =>
    // replaces any existing row for the same station and date
    delete(tide)

     // The optional tide times go through map(_.toDate), so a None is bound as SQL NULL.
     val request =
      SQL"""insert into stations_hydro_maree(
              codestation,
              dateMaree,
              heure_pm_matin,
              hauteur_pm_matin,
              heure_bm_matin ,
              hauteur_bm_matin,
              heure_pm_soir,
              hauteur_pm_soir,
              heure_bm_soir,
              hauteur_bm_soir,
              coefficient_matin,
              coefficient_soir,
              jobExecutionId
             )
             values (
             ${tide.codestation},
             ${tide.dateMaree.toDate},
             ${tide.heure_pm_matin.map(_.toDate)},
             ${tide.hauteur_pm_matin},
             ${tide.heure_bm_matin.map(_.toDate)},
             ${tide.hauteur_bm_matin},
             ${tide.heure_pm_soir.map(_.toDate)},
             ${tide.hauteur_pm_soir},
             ${tide.heure_bm_soir.map(_.toDate)},
             ${tide.hauteur_bm_soir},
             ${tide.coefficient_matin},
             ${tide.coefficient_soir},
             ${tide.jobExecutionId}
             )"""
    request.executeUpdate()
  }

  /**
   * Matches on codestation and the same toDate value that insert stores, so it removes the earlier
   * row for that day; returns the number of rows deleted.
   */
  def delete(tide: HydroMaree):Int = database.withConnection{ implicit c =>
    SQL"""delete from  stations_hydro_maree where   codestation =${tide.codestation}
                  and dateMaree= ${tide.dateMaree.toDate}
             """.executeUpdate()
  }

}
