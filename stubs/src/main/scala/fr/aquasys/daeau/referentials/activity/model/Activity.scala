// Stand-in for the maker's library fr.aquasys (not available): an activity (NAF code) of the referential.
package fr.aquasys.daeau.referentials.activity.model

import play.api.libs.json.{Format, Json}

/** codeactivitehisto: the code this activity had in the former nomenclature. */
case class Activity(codeactivite: String, categorieactivite: Option[Int] = None, libelle: Option[String] = None,
                    codeactivitehisto: Option[String] = None, libellehisto: Option[String] = None)

object Activity {
  /** The back office's JSON of an activity (GET {AQUA6BO_URL}/data/referential/activities). */
  val writeCultureFamily: Format[Activity] = Json.format[Activity]
}
