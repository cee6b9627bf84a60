/*
 * Holds optional import settings, each defaulting to None, so ImportOptions() with no arguments is
 * valid and callers set only the fields they need.
 */
package quavoTro.model

case class ImportOptions(
                          purgeTable : Option[Boolean] = None,
                          importMode : Option[String] = None,
                          measureCote : Option[Int] = None,
                          fileName : Option[String] = None ,
                          campaignId: Option[Int] = None,
                          excludeProducers: Option[Seq[Int]] = None,
                          recentHistoReplacePeriod : Option[Int] = None
                        )
