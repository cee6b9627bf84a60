// Stand-in for the maker's library fr.aquasys (not available): the production units (injected by the tap water
// import, which calls none of their members).
package fr.aquasys.daeau.production_unit.itf

import com.google.inject.ImplementedBy
import javax.inject.Singleton

@ImplementedBy(classOf[AnormProductionUnitDao])
trait ProductionUnitDao

@Singleton
class AnormProductionUnitDao extends ProductionUnitDao
