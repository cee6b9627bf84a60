// Stand-in for the maker's library fr.aquasys (not available): a sampling point of a qualitometer
// (qualitometres_points).
package fr.aquasys.daeau.quality.model

import org.joda.time.DateTime

case class QualitometerPoint(codequalitometre: Double, codepoint: Option[Double] = None, startDepth: Option[Double] = None,
                             endDepth: Option[Double] = None, start: Option[DateTime] = None, end: Option[DateTime] = None,
                             comment: Option[String] = None, x: Option[Double] = None, y: Option[Double] = None,
                             support: Option[Double] = None, name: Option[String] = None, code: Option[String] = None,
                             identifier: Option[String] = None, projection: Option[Double] = None,
                             waterKind: Option[String] = None)
