/*
 * Supplies a JSON reader that takes a Long from the top-level jobExecutionId field.
 */
package domain

import play.api.libs.json.{JsPath, Reads}

object ModelInput {
  /**
   * The read gives a JsError if the field is missing or isn't a whole number.
   */
  val defaultRead: Reads[Long] = (JsPath \ "jobExecutionId").read[Long]
}
