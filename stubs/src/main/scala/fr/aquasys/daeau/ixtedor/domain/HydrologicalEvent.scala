// Stand-in for the maker's library fr.aquasys (not available): an event of a hydrometric station (evenements_hydro).
package fr.aquasys.daeau.ixtedor.domain

import org.joda.time.DateTime

case class HydrologicalEvent(idStation: Int, number: Int, date: Option[DateTime], comment: Option[String] = None,
                             eventType: Option[String] = None, startDate: Option[DateTime] = None,
                             endDate: Option[DateTime] = None, jobExecutionId: Option[Long] = None)
