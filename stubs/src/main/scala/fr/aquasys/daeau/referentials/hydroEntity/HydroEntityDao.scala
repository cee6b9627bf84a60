// Stand-in for the maker's library fr.aquasys (not available): the hydrographic entities' referential. Its only caller
// (AlvoriaHydrobioController) injects it and calls nothing of it.
package fr.aquasys.daeau.referentials.hydroEntity

import com.google.inject.ImplementedBy
import javax.inject.Singleton

@ImplementedBy(classOf[AnormHydroEntityDao])
trait HydroEntityDao

@Singleton
class AnormHydroEntityDao extends HydroEntityDao
