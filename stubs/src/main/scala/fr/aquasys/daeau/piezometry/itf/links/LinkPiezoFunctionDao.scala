// Stand-in for the maker's library fr.aquasys (not available): the piezometers' functions; the ADES import only
// injects it (it writes the functions through StationFunctionDao).
package fr.aquasys.daeau.piezometry.itf.links

import com.google.inject.ImplementedBy
import javax.inject.Singleton

@ImplementedBy(classOf[AnormLinkPiezoFunctionDao])
trait LinkPiezoFunctionDao

@Singleton
class AnormLinkPiezoFunctionDao extends LinkPiezoFunctionDao
