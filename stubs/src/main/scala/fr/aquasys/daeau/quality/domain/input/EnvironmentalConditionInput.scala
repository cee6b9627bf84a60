// Stand-in for the maker's library fr.aquasys (not available): an environmental condition to record on an operation.
// The positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.quality.domain.input

import org.joda.time.DateTime

case class EnvironmentalConditionInput(date: Option[DateTime], time: Option[DateTime], p3: Option[String] = None,
                                       qualification: Option[Double] = None, status: Option[Double] = None,
                                       p6: Option[String] = None, parameterCode: Option[Double] = None, p8: Option[String] = None,
                                       value: Option[Double] = None)
