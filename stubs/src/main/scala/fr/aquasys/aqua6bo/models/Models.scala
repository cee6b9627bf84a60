// Stand-in for the maker's library fr.aquasys (not available): the back office's referential models, read from
// the JSON of its API (keys = field names).
package fr.aquasys.aqua6bo.models

package city {
  import au.id.jazzy.play.geojson.{LngLat, Point}
  import play.api.libs.json.{Json, Reads}

  case class City(code: String, name: String, departmentCode: String, surface: Double, center: Point[LngLat],
                  population: Option[Int] = None)

  object City {
    implicit val reads: Reads[City] = Json.reads[City]
  }
}

package department {
  import play.api.libs.json.{Json, Reads}

  case class Department(code: String, name: String, regionCode: Option[String] = None)

  object Department {
    implicit val reads: Reads[Department] = Json.reads[Department]
  }
}

package region {
  import play.api.libs.json.{Json, Reads}

  case class Region(code: String, name: String)

  object Region {
    implicit val reads: Reads[Region] = Json.reads[Region]
  }
}

package legalEntity {
  import play.api.libs.json.{Json, Reads}

  case class LegalEntity(siren: String, name: Option[String] = None, legalCategory: Option[String] = None)

  object LegalEntity {
    implicit val reads: Reads[LegalEntity] = Json.reads[LegalEntity]
  }
}

package piezometry {
  import play.api.libs.json.{Json, Reads}

  case class Piezometer(code: String, name: Option[String] = None, cityCode: Option[String] = None,
                        x: Option[Double] = None, y: Option[Double] = None)

  object Piezometer {
    implicit val reads: Reads[Piezometer] = Json.reads[Piezometer]
  }

  case class Chronicle(date: Long, value: Option[Double] = None, depth: Option[Double] = None)

  object Chronicle {
    implicit val reads: Reads[Chronicle] = Json.reads[Chronicle]
  }
}

package watershed {
  import play.api.libs.json.{Json, Reads}

  case class Watershed0(code: String, name: Option[String] = None)
  case class Watershed1(code: String, name: Option[String] = None, basinCode: Option[String] = None)
  case class Watershed2(code: String, name: Option[String] = None, regionCode: Option[String] = None)
  case class Watershed3(code: String, name: Option[String] = None, sectorCode: Option[String] = None)
  case class Watershed4(code: String, name: Option[String] = None, subSectorCode: Option[String] = None)
  case class Watershed0Head(code: String, name: Option[String] = None)
  case class Watershed1Head(code: String, name: Option[String] = None)
  case class Watershed2Head(code: String, name: Option[String] = None)
  case class Watershed3Head(code: String, name: Option[String] = None)
  case class Watershed4Head(code: String, name: Option[String] = None)

  object Watershed0 { implicit val reads: Reads[Watershed0] = Json.reads[Watershed0] }
  object Watershed1 { implicit val reads: Reads[Watershed1] = Json.reads[Watershed1] }
  object Watershed2 { implicit val reads: Reads[Watershed2] = Json.reads[Watershed2] }
  object Watershed3 { implicit val reads: Reads[Watershed3] = Json.reads[Watershed3] }
  object Watershed4 { implicit val reads: Reads[Watershed4] = Json.reads[Watershed4] }
  object Watershed0Head { implicit val reads: Reads[Watershed0Head] = Json.reads[Watershed0Head] }
  object Watershed1Head { implicit val reads: Reads[Watershed1Head] = Json.reads[Watershed1Head] }
  object Watershed2Head { implicit val reads: Reads[Watershed2Head] = Json.reads[Watershed2Head] }
  object Watershed3Head { implicit val reads: Reads[Watershed3Head] = Json.reads[Watershed3Head] }
  object Watershed4Head { implicit val reads: Reads[Watershed4Head] = Json.reads[Watershed4Head] }
}

package result {
  import play.api.libs.json.{JsPath, Reads}
  import play.api.libs.functional.syntax._

  /** One page of a list; hasNext tells whether a next page exists. */
  case class Pagination[T](data: T, page: Int, hasNext: Boolean)

  object Pagination {
    implicit def reads[T](implicit dataReads: Reads[T]): Reads[Pagination[T]] = (
      (JsPath \ "data").read[T] and
        (JsPath \ "page").read[Int] and
        (JsPath \ "hasNext").read[Boolean]
      )(Pagination[T] _)
  }
}

package establishment {
  import fr.aquasys.utils.DateTimeFormatUtil._
  import org.joda.time.DateTime
  import play.api.libs.json._

  /** Administrative state of a Sirene establishment: A (active) or F (closed). */
  object AdministrativeState extends Enumeration {
    type AdministrativeState = Value
    val ACTIVE: Value = Value("A")
    val CLOSE: Value = Value("F")

    implicit val reads: Reads[AdministrativeState] = Reads.enumNameReads(AdministrativeState)
  }

  /** Sirene head-count range; value is its code ("NN" = not an employer). */
  sealed abstract class EmployeeRange(val value: String)

  object EmployeeRange {
    case object NN extends EmployeeRange("NN")
    case class Range(code: String) extends EmployeeRange(code)

    implicit val reads: Reads[EmployeeRange] = Reads.StringReads.map {
      case NN.value => NN
      case code => Range(code)
    }
  }

  case class Address(laneNumber: Option[String] = None, repeatIndex: Option[String] = None, laneType: Option[String] = None,
                     laneLabel: Option[String] = None, additionalAddress: Option[String] = None,
                     postalCode: Option[String] = None, cityCode: Option[String] = None, cityName: Option[String] = None) {
    /** The postal form: number, repeat index, lane type and label, complement, postal code and city. */
    override def toString: String =
      Seq(laneNumber, repeatIndex, laneType, laneLabel, additionalAddress, postalCode, cityName).flatten
        .map(_.trim).filter(_.nonEmpty).mkString(" ")
  }

  object Address {
    implicit val reads: Reads[Address] = Json.reads[Address]
  }

  case class Establishment(siret: String, usualDenomination: Option[String] = None, banner: Option[String] = None,
                           creationDate: Option[DateTime] = None, startDate: Option[DateTime] = None,
                           administrativeState: Option[AdministrativeState.AdministrativeState] = None,
                           mainActivity: Option[String] = None, employeeRange: Option[EmployeeRange] = None,
                           townCode: Option[String] = None, postalCode: Option[String] = None,
                           mainAddress: Address = Address(), x: Option[Double] = None, y: Option[Double] = None)

  object Establishment {
    implicit val reads: Reads[Establishment] = Json.using[Json.WithDefaultValues].reads[Establishment]
  }
}

package icpe {
  import play.api.libs.json._

  /** SEVESO status of a classified installation. */
  object Seveso extends Enumeration {
    type Seveso = Value
    val NO_SEVESO: Value = Value("NS")
    val LOW: Value = Value("SB")
    val HIGH: Value = Value("SH")

    implicit val reads: Reads[Seveso] = Reads.enumNameReads(Seveso)
  }

  /** A classified installation for the protection of the environment (ICPE). */
  case class ICPE(code: String, name: String, x: Double, y: Double, cityCode: String, address: Option[String] = None,
                  seveso: Option[Seveso.Seveso] = None, naf: Option[String] = None, siret: Option[String] = None)

  object ICPE {
    type A6BO_ICPE = ICPE

    implicit val reads: Reads[ICPE] = Json.using[Json.WithDefaultValues].reads[ICPE]
  }
}
