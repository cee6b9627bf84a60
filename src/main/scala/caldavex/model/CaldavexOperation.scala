/*
 * Immutable record of one dated operation: a Joda-Time date, a string code and comment, a Double
 * support, and six optional integer fields.
 */
package caldavex.model

import org.joda.time.DateTime

case class CaldavexOperation(date: DateTime,
                            codeBSS: String,
                            campaign: Option[Int],
                            comment: String,
                            sampler: Option[Int],
                            producer: Option[Int],
                            determiner: Option[Int],
                            support: Double,
                            status: Option[Int],
                            qualification: Option[Int])

/**
 * Empty companion object with no members of its own.
 */
object CaldavexOperation
