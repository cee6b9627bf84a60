/*
 * Groups eleven optional values (three text, eight integer) in one immutable case class, so
 * callers pass them together and set only some.
 */
package model

/**
 * Each field defaults to None, so ImportQualityDefaultValueFind() has no value set and named
 * arguments fill in only the chosen ones.
 */
case class ImportQualityDefaultValueFind(
  sampler: Option[String] = None,
  producer: Option[String] = None,
  labo: Option[String] = None,
  support: Option[Int] = None,
  fraction: Option[Int] = None,
  status: Option[Int] = None,
  qualification: Option[Int] = None,
  codeDeterminateur: Option[Int] = None,
  contactPrev: Option[Int] = None,
  contactDeterminateur: Option[Int] = None,
  method: Option[Int] = None)
