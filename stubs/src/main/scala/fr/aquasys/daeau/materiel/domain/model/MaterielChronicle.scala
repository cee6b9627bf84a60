// Stand-in for the maker's library fr.aquasys (not available): one chronicle value of a material (mat_chroniques).
package fr.aquasys.daeau.materiel.domain.model

import org.joda.time.DateTime

case class MaterielChronicle(materielType: String, idMat: Int, measureType: Int, measureDate: Option[DateTime],
                             value: Option[Double], endDate: Option[DateTime], idChronicle: Option[Long])
