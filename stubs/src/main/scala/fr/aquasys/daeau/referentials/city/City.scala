// Stand-in for the maker's library fr.aquasys (not available): the cities' referential (table communes).
package fr.aquasys.daeau.referentials.city

package model {
  import play.api.libs.json._

  /**
   * A city. Callers name its fields in two ways (x/y/area/projection/departmentNumber and
   * lng/lat/surface/delimitationCode/departmentCode); both are kept, each pair is one column. Rows read from the
   * table fill the first family; the DAO writes the second one where a caller set it.
   */
  case class City(code: String,
                  name: Option[String] = None,
                  departmentNumber: Option[String] = None,
                  area: Option[Double] = None,
                  x: Option[Double] = None,
                  y: Option[Double] = None,
                  projection: Option[Int] = None,
                  population: Option[Int] = None,
                  countryCode: Option[String] = None,
                  departmentCode: Option[String] = None,
                  surface: Option[Double] = None,
                  lng: Option[Double] = None,
                  lat: Option[Double] = None,
                  delimitationCode: Option[Double] = None)

  case class CityWithLinks(city: City)

  object CityWithLinks {
    def toCity(c: CityWithLinks): City = c.city
  }

  /** A city known only by its Sandre code (and name). */
  case class CitySandre(code: String, name: Option[String] = None)

  /** A city of the back office's referential: code, name, department, centre (longitude, latitude), area. */
  case class CityGeo(code: String, name: Option[String], departmentCode: String, center: Option[Seq[Double]],
                     surface: Option[Double], population: Option[Int])

  object CityGeo {
    val read: Reads[CityGeo] = Reads { json =>
      for {
        code <- (json \ "code").validate[String]
        name <- (json \ "nom").validateOpt[String]
        department <- (json \ "codeDepartement").validate[String]
        center <- (json \ "centre" \ "coordinates").validateOpt[Seq[Double]]
        surface <- (json \ "surface").validateOpt[Double]
        population <- (json \ "population").validateOpt[Int]
      } yield CityGeo(code, name, department, center, surface, population)
    }

    val reads: Reads[Seq[CityGeo]] = Reads.seq(read)
  }
}

package domain {
  /** A city to create; same two naming families as model.City. */
  case class CityInput(code: String,
                       name: Option[String] = None,
                       departmentNumber: Option[String] = None,
                       area: Option[Double] = None,
                       x: Option[Double] = None,
                       y: Option[Double] = None,
                       projection: Option[Int] = None,
                       population: Option[Int] = None,
                       departmentCode: Option[String] = None,
                       surface: Option[Double] = None,
                       lng: Option[Double] = None,
                       lat: Option[Double] = None,
                       delimitationCode: Option[Double] = None)
}

package itf {
  import java.sql.Connection

  import anorm.SqlParser._
  import anorm._
  import com.google.inject.ImplementedBy
  import fr.aquasys.daeau.referentials.city.domain.CityInput
  import fr.aquasys.daeau.referentials.city.model.{City, CityGeo, CitySandre, CityWithLinks}
  import javax.inject.{Inject, Singleton}
  import play.api.db.Database

  @ImplementedBy(classOf[AnormCityDao])
  trait CityDao {
    def get(code: String): Option[CityWithLinks]

    /** Creates the city; returns its code and the rows inserted. */
    def create(city: CityInput): (String, Int)

    def update(city: City): Int

    def insert(city: CitySandre): Int

    /** Creates the cities not known yet (name "<code>" when it has none); known ones are left as they are. */
    def createCities(cities: Seq[City]): Int

    def createCitiesWC(cities: Seq[City])(implicit c: Connection): Int

    /** Updates the known cities and inserts the others (unless updateOnly); returns (updated, inserted). */
    def synchro(cities: Seq[CityGeo], updateOnly: Boolean): (Int, Int)
  }

  @Singleton
  class AnormCityDao @Inject()(database: Database) extends CityDao {
    private val parser: RowParser[City] =
      SqlParser.get[String]("codecommune") ~ SqlParser.get[Option[String]]("nom") ~ SqlParser.get[Option[String]]("departement") ~
        SqlParser.get[Option[Double]]("superficie") ~ SqlParser.get[Option[Double]]("x") ~ SqlParser.get[Option[Double]]("y") ~
        SqlParser.get[Option[Int]]("typeprojection") ~ SqlParser.get[Option[Int]]("population") ~ SqlParser.get[Option[String]]("codepays") map {
        case code ~ name ~ department ~ area ~ x ~ y ~ projection ~ population ~ country =>
          City(code, name, department, area, x, y, projection, population, country)
      }

    private def getWC(code: String)(implicit c: Connection): Option[City] =
      SQL"""SELECT codecommune, nom, departement, superficie, x, y, typeprojection, population, codepays
            FROM communes WHERE codecommune = $code""".as(parser.singleOpt)

    private def insertWC(code: String, name: Option[String], department: Option[String], area: Option[Double],
                         x: Option[Double], y: Option[Double], projection: Option[Int], population: Option[Int])
                        (implicit c: Connection): Int =
      SQL"""INSERT INTO communes (codecommune, nom, departement, superficie, x, y, typeprojection, population)
            VALUES ($code, $name, $department, $area, $x, $y, $projection, $population)""".executeUpdate()

    override def get(code: String): Option[CityWithLinks] = database.withConnection { implicit c =>
      getWC(code).map(CityWithLinks(_))
    }

    override def create(city: CityInput): (String, Int) = database.withConnection { implicit c =>
      (city.code, insertWC(city.code, city.name, city.departmentCode.orElse(city.departmentNumber), city.surface.orElse(city.area),
        city.lng.orElse(city.x), city.lat.orElse(city.y), city.delimitationCode.map(_.toInt).orElse(city.projection), city.population))
    }

    override def update(city: City): Int = database.withConnection { implicit c =>
      SQL"""UPDATE communes SET nom = ${city.name}, departement = ${city.departmentCode.orElse(city.departmentNumber)},
              superficie = ${city.surface.orElse(city.area)}, x = ${city.lng.orElse(city.x)}, y = ${city.lat.orElse(city.y)},
              typeprojection = ${city.delimitationCode.map(_.toInt).orElse(city.projection)}, population = ${city.population},
              codepays = ${city.countryCode}
            WHERE codecommune = ${city.code}""".executeUpdate()
    }

    override def insert(city: CitySandre): Int = database.withConnection { implicit c =>
      insertWC(city.code, city.name, None, None, None, None, None, None)
    }

    override def createCities(cities: Seq[City]): Int = database.withTransaction { implicit c => createCitiesWC(cities) }

    override def createCitiesWC(cities: Seq[City])(implicit c: Connection): Int =
      cities.groupBy(_.code).map { case (code, sameCode) =>
        if (getWC(code).isDefined) 0 else {
          val city = sameCode.head
          insertWC(code, city.name.orElse(Some(s"<$code>")), city.departmentCode.orElse(city.departmentNumber),
            city.surface.orElse(city.area), city.lng.orElse(city.x), city.lat.orElse(city.y),
            city.delimitationCode.map(_.toInt).orElse(city.projection), city.population)
        }
      }.sum

    override def synchro(cities: Seq[CityGeo], updateOnly: Boolean): (Int, Int) = database.withTransaction { implicit c =>
      cities.foldLeft((0, 0)) { case ((updated, inserted), city) =>
        val x = city.center.flatMap(_.headOption)
        val y = city.center.flatMap(_.lift(1))
        val projection = city.center.map(_ => 16)
        if (getWC(city.code).isDefined) {
          val n = SQL"""UPDATE communes SET nom = ${city.name}, departement = ${city.departmentCode}, superficie = ${city.surface},
                          x = $x, y = $y, typeprojection = $projection, population = ${city.population}
                        WHERE codecommune = ${city.code}""".executeUpdate()
          (updated + n, inserted)
        } else if (updateOnly) (updated, inserted)
        else (updated, inserted + insertWC(city.code, city.name, Some(city.departmentCode), city.surface, x, y, projection, city.population))
      }
    }
  }
}
