// Stand-in for the maker's library fr.aquasys (not available): the sample of a quality operation to import
// (prelevements). The positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.quality.sample

import org.joda.time.DateTime

case class SampleImport(id: Double, qualitometer: Double, date: DateTime, comment: Option[String] = None,
                        hour: Option[DateTime] = None, producer: Option[Int] = None, producerCode: Option[String] = None,
                        producerName: Option[String] = None, producerRef: Option[String] = None, p10: Option[String] = None,
                        p11: Option[String] = None, laboCode: Option[String] = None, laboName: Option[String] = None,
                        laboRef: Option[String] = None, accreditation: Option[String] = None, location: Option[String] = None,
                        difficulty: Option[String] = None, fraction: Option[String] = None, fractionName: Option[String] = None,
                        method: Option[String] = None, support: Option[String] = None, operator: Option[String] = None,
                        representativity: Option[Int] = None, p24: Option[String] = None, p25: Option[String] = None,
                        p26: Option[String] = None, p27: Option[String] = None, p28: Option[String] = None,
                        prl2: Option[String] = None, labo: Option[Int] = None, prl102: Option[String] = None)
