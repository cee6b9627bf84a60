package constant

/**
  * Définition des types de donnée
  */
object DataType extends Enumeration {

  /**
   * Plain String constants, not Enumeration values, so DataType.values stays empty.
   */
  val NGF = "NGF"
  val PROFONDEUR_POSITIVE = "PROFONDEUR_POSITIVE"
  val PROFONDEUR = "PROFONDEUR"
  val DATA_HYDRO = "Idro"
  val DATA_PLUVIO = "Pluvio"
}
