// Stand-in for the maker's library fr.aquasys (not available): codes of the referential.
package fr.aquasys.utils

import fr.aquasys.daeau.referentials.sandreCode.dao.SandreCodeDao
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode

object ReferentialUtil {
  /** Measure statuses (statutmesure): raw data, then validated at level 1. */
  val STATUS_BRUTE: Int = 1
  val STATUS_NV1: Int = 2

  /** The code of the label in the field's codes (case ignored); a label not there yet is created under the field's next
   * code. */
  def getSandreCode(codes: Seq[SandreCode], field: String, label: String, dao: SandreCodeDao): Int = {
    val fieldCodes = codes.filter(_.field == field)
    fieldCodes.find(_.name.equalsIgnoreCase(label)).map(_.code).getOrElse {
      val code = fieldCodes.map(_.code).maxOption.getOrElse(0) + 1
      dao.createSandreCode(SandreCode(field, code, label))
      code
    }
  }

  /** A numeric code is the code itself (created with the label when missing); any other is a reference, matched
   * against the field's mnemonics, and created under the field's next code when missing. */
  def getSandreCodeFromCodeOrReference(codes: Seq[SandreCode], field: String, code: String, label: Option[String],
                                       dao: SandreCodeDao): Int = {
    val fieldCodes = codes.filter(_.field == field)
    code.trim.toIntOption match {
      case Some(number) =>
        if (!fieldCodes.exists(_.code == number)) dao.createSandreCode(SandreCode(field, number, label.getOrElse(code)))
        number
      case None =>
        fieldCodes.find(_.mnemonique.contains(code)).map(_.code).getOrElse {
          val number = fieldCodes.map(_.code).maxOption.getOrElse(0) + 1
          dao.createSandreCode(SandreCode(field, number, label.getOrElse(code), Some(code)))
          number
        }
    }
  }
}
