/*
 * Declares tide insertion, bound by default to AnormStationsHydroMaree.
 */
package jalrolio.dao

import com.google.inject.ImplementedBy
import jalrolio.model.HydroMaree

@ImplementedBy(classOf[AnormStationsHydroMaree])
trait StationsHydroMaree {

  def insert(tide: HydroMaree): Int
}
