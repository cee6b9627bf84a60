/*
 * Keeps the three status strings for a check result, success, alert and failure, as named
 * constants.
 */
package model.constants

object CheckTypes {
  implicit val SUCCESS = "success"
  implicit val ALERT = "alert"
  implicit val FAILURE = "failure"
}
