// Stand-in for the maker's library fr.aquasys (not available): a quality station to insert or update (qualitometres)
// with its links; the flat positional layout its callers use (jobExecutionId 51st, the link lists after it).
package fr.aquasys.daeau.quality.domain

import fr.aquasys.daeau.quality.model.Qualitometer
import fr.aquasys.daeau.station.links.network.StationNetwork
import fr.aquasys.daeau.station.links.watermass.StationWatermass
import org.joda.time.DateTime

case class QualitometerLinks(id: Double, l2: Option[Seq[Any]] = None, l3: Option[Seq[Any]] = None, l4: Option[Seq[Any]] = None,
                             l5: Option[Seq[Any]] = None, l6: Option[Seq[Any]] = None, l7: Option[Seq[Any]] = None,
                             watermass: Option[Seq[StationWatermass]] = None, networks: Option[Seq[StationNetwork]] = None)

case class QualitometerWithLinks(id: Option[Double] = None,
                                 code: Option[String] = None,
                                 name: Option[String] = None,
                                 nature: Option[Double] = None,
                                 creation: Option[DateTime] = None,
                                 close: Option[DateTime] = None,
                                 x: Option[Double] = None,
                                 y: Option[Double] = None,
                                 projection: Option[Double] = None,
                                 altitude: Option[Double] = None,
                                 comment: Option[String] = None,
                                 townCode: Option[String] = None,
                                 designation: Option[String] = None,
                                 startDepth: Option[Double] = None,
                                 endDepth: Option[Double] = None,
                                 recommendDepth: Option[Double] = None,
                                 finality: Option[String] = None,
                                 qualitometerType: Option[Double] = None,
                                 waterSourceType: Option[String] = None,
                                 address: Option[String] = None,
                                 fieldMode: Option[Double] = None,
                                 stateCode: Option[Double] = None,
                                 location: Option[String] = None,
                                 contactCode: Option[Double] = None,
                                 stationType: Option[String] = None,
                                 her1: Option[Double] = None,
                                 her2: Option[Double] = None,
                                 hydroCode: Option[String] = None,
                                 strahlerRank: Option[Double] = None,
                                 strahlerValue: Option[Int] = None,
                                 frType: Option[Double] = None,
                                 canal: Option[String] = None,
                                 niveautypologiquetheo: Option[Double] = None,
                                 pk: Option[Double] = None,
                                 watershedSurfaceArea: Option[Double] = None,
                                 watershed: Option[Double] = None,
                                 watershed2: Option[Double] = None,
                                 watershed3: Option[Double] = None,
                                 watershed4: Option[Double] = None,
                                 slope: Option[Double] = None,
                                 qualityCode: Option[Double] = None,
                                 representativenessCode: Option[Double] = None,
                                 confidential: Option[String] = None,
                                 countryCode: Option[String] = None,
                                 qualitointerCode: Option[String] = None,
                                 river: Option[String] = None,
                                 updateLogin: Option[String] = None,
                                 updateDate: Option[DateTime] = None,
                                 fishCode: Option[Int] = None,
                                 declarationTownCode: Option[String] = None,
                                 jobExecutionId: Option[Int] = None,
                                 link_l52: Option[Seq[Any]] = None,
                                 link_l53: Option[Seq[Any]] = None,
                                 link_l54: Option[Seq[Any]] = None,
                                 link_l55: Option[Seq[Any]] = None,
                                 link_l56: Option[Seq[Any]] = None,
                                 link_l57: Option[Seq[Any]] = None,
                                 link_networks: Option[Seq[StationNetwork]] = None,
                                 link_l59: Option[Seq[Any]] = None,
                                 link_watermasses: Option[Seq[StationWatermass]] = None,
                                 link_l61: Option[Seq[Any]] = None,
                                 link_l62: Option[Seq[Any]] = None,
                                 link_l63: Option[Seq[Any]] = None,
                                 link_l64: Option[Seq[Any]] = None,
                                 link_l65: Option[Seq[Any]] = None,
                                 link_l66: Option[Seq[Any]] = None,
                                 link_l67: Option[Seq[Any]] = None,
                                 link_l68: Option[Seq[Any]] = None,
                                 link_l69: Option[Seq[Any]] = None,
                                 link_l70: Option[Seq[Any]] = None,
                                 link_l71: Option[Seq[Any]] = None,
                                 link_l72: Option[Seq[Any]] = None,
                                 link_l73: Option[Seq[Any]] = None,
                                 state: Option[Int] = None,
                                 status: Option[String] = None,
                                 watershedCode: Option[Double] = None,
                                 distanceSource: Option[Double] = None,
                                 method: Option[Int] = None,
                                 watershedArea: Option[Double] = None,
                                 hydrologicalCode: Option[String] = None) {
  def this(q: Qualitometer) = this(Some(q.id).filter(_ > 0), Some(q.code), q.name, q.nature, q.creation, q.close, q.x, q.y,
    q.projection, q.altitude, q.comment, q.townCode, q.designation, q.startDepth, q.endDepth, q.recommendDepth, q.finality,
    q.qualitometerType, q.waterSourceType, q.address, q.fieldMode, q.stateCode, q.location, q.contactCode, q.stationType,
    q.her1, q.her2, q.hydroCode, q.strahlerRank, q.strahlerValue, q.frType, q.canal, q.niveautypologiquetheo, q.pk,
    q.watershedSurfaceArea, q.watershed, q.watershed2, q.watershed3, q.watershed4, q.slope, q.qualityCode,
    q.representativenessCode, q.confidential, q.countryCode, q.qualitointerCode, q.river, q.updateLogin, q.updateDate,
    q.fishCode, q.declarationTownCode, q.jobExecutionId)
}

object QualitometerWithLinks {
  def apply(q: Qualitometer): QualitometerWithLinks = new QualitometerWithLinks(q)

  def apply(q: Qualitometer, links: QualitometerLinks): QualitometerWithLinks =
    new QualitometerWithLinks(q).copy(link_watermasses = links.watermass, link_networks = links.networks)
}
