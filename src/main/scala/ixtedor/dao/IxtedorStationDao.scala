/*
 * Contract for storing hydrometric stations: lookup by hydro code, plus insert and update from a
 * BHStation.
 */
package ixtedor.dao

import com.google.inject.ImplementedBy
import ixtedor.domain.banqueHydro.BHStation
import ixtedor.model.IxtedorStation

/**
 * Without an explicit binding, Guice injects AnormIxtedorStationDao for this trait.
 */
@ImplementedBy(classOf[AnormIxtedorStationDao])
trait IxtedorStationDao {

    /**
     * Returns the new station id and the inserted row count.
     */
    def insert(stationHydro: BHStation, user: Option[String], jobExecutionId: Long): (Int, Int)

    def get(code: String): Option[IxtedorStation]

    def update(id: Int, station: BHStation, user: Option[String], jobExecutionId: Long): (Int, Int)

}
