// Stand-in for the maker's library fr.aquasys (not available): the resources and query parameters of the back
// office's referential API, which the project's own client util.Aqua6BOClient puts in its URLs.
package fr.aquasys.aqua6bo.client

object Aqua6BOClient {
  object API extends Enumeration {
    type API = Value
    val REGION: Value = Value("regions")
    val DEPARTMENT: Value = Value("departments")
    val CITY: Value = Value("cities")
    val WATERSHED: Value = Value("watersheds")
    val LEGAL_ENTITY: Value = Value("legalEntities")
    val ESTABLISHMENT: Value = Value("establishments")
    val ICPE: Value = Value("icpe")
    val PIEZOMETRY: Value = Value("piezometry")
  }

  object Param extends Enumeration {
    type Param = Value
    val DEPARTMENT_CODE: Value = Value("departmentCode")
    val CITY_CODE: Value = Value("cityCode")
    val SIREN: Value = Value("siren")
    val SIRET: Value = Value("siret")
    val PAGE: Value = Value("page")
  }
}
