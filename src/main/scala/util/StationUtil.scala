package util

object StationUtil {

  /**
   * Accepts only the exact lengths 10, 13, 8 and 14; the BSS and ZZ checks ignore case, and None
   * gives false.
   */
  def isStationCodeBssOrBssId(chaine: Option[String]): Boolean = {
    // length 10: starts with BSS, bssId ([0-9]{5}[a-zA-Z]{1}[0-9]{4}) or contains ZZ || length 13: 13 digits starting with 0 || length 8 ([a-zA-Z0-9]{1}[0-9]{7}) || length 14: 14 digits

    chaine match {
      case Some(c) => {
        c.length match {
          case 10 => c.toUpperCase().startsWith("BSS") || c.matches("([0-9]{5}[a-zA-Z]{1}[0-9]{4})") || c.toUpperCase().contains("ZZ")
          case 13 => c.startsWith("0") && c.matches("([0-9]{13})")
          case 8 =>  c.matches("([a-zA-Z0-9]{1}[0-9]{7})")
          case 14 => c.matches("([0-9]{14})")
          case _ => false
        }
      }
      case _ => false
    }
  }

}
