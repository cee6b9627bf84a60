/*
 * Maps piezometry labels to integer codes for obtaining mode, status and qualification. Any
 * unlisted label gives None.
 */
package util

object PiezometryUtils {

  /**
   * A missing label gives None. Reconstituted labels map to 2 and measured labels map to 1.
   */
  def getObtainingMode(label: Option[String]): Option[Int] = {
    label.flatMap({
      case "Côte reconstituée" => Some(2)
      case "Mode d'obtention inconnu" => Some(0)
      case "Valeur mesurée" => Some(1)
      case "Valeur reconstituée" => Some(2)
      case "Côte mesurée" => Some(1)
      case _ => None
    })
  }

  def getStatus(label: String): Option[Int] = {
    label match {
      case "Donnée interprétée" => Some(4)
      case "Donnée brute" => Some(1)
      case "Donnée contrôlée niveau 1" => Some(2)
      case "Donnée contrôlée niveau 2" => Some(3)
      case _ => None
    }
  }

  def getQualification(label: String): Option[Int] = {
    label match {
      case "Correcte" => Some(1)
      case "Non qualifié" => Some(4)
      case "Incertaine" => Some(3)
      case "Incorrecte" => Some(2)
      case _ => None
    }
  }

}
