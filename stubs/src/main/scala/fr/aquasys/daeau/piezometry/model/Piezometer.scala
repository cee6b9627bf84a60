// Stand-in for the maker's library fr.aquasys (not available): a piezometer as the ADES description gives it, and
// an event of its life (visit, works, ...).
package fr.aquasys.daeau.piezometry.model

import org.joda.time.DateTime

/** name: the BSS code before its "/", longName: the label. */
case class Piezometer(id: Int,
                      name: String,
                      longName: Option[String] = None,
                      nature: Option[Int] = None,
                      openDate: Option[DateTime] = None,
                      closeDate: Option[DateTime] = None,
                      x: Option[Double] = None,
                      y: Option[Double] = None,
                      projection: Option[Int] = None,
                      altitude: Option[Double] = None,
                      normalFlag: Option[Int] = None,
                      picezoOpeningCode: Option[Int] = None,
                      comments: Option[String] = None,
                      cityName: Option[String] = None,
                      bssCode: Option[String] = None,
                      designation: Option[String] = None,
                      waterPointType: Option[String] = None,
                      piezoIndex: Option[String] = None,
                      adress: Option[String] = None,
                      jobExecutionId: Option[Int] = None,
                      user: Option[String] = None,
                      creationDate: Option[DateTime] = None,
                      cityCode: Option[String] = None)

case class PiezometryEvent(idStation: Int,
                           number: Int,
                           date: Option[DateTime],
                           comment: Option[String] = None,
                           eventType: Option[String] = None,
                           graph: Option[String] = None,
                           bankExport: Option[String] = None,
                           hour: Option[DateTime] = None)
