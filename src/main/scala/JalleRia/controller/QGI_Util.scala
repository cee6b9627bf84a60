/*
 * Reads typed cells out of one parsed row, a Seq of FileData, by column position, and returns None
 * when the position falls outside the row. getIndexFromConstant returns -1 when no column is
 * found, so every getter can take its result directly and simply gets None.
 */
package JalleRia.controller

import fr.aquasys.utils.readFileUtil.FileData
import org.joda.time.DateTime

object QGI_Util {

  def getValueFromIndex(line: Seq[FileData], index: Int): Option[Double] =
    if (index < line.size && index >= 0) {
      val fileData = line(index)
      fileData.value
    } else None

  def getDateFromIndex(line: Seq[FileData], index: Int): Option[DateTime] = {
    if (index < line.size && index >= 0) {
      line(index).dateValue
    } else None
  }

  def getStringFromIndex(line: Seq[FileData], index: Int): Option[String] =
    if (index < line.size && index >= 0) {
      val fileData = line(index)
      // Whitespace-only cells count as absent, so "  " gives None rather than Some("  ").
      fileData.stringValue.filter(x => x.trim.nonEmpty)
    } else None

  def getStringBooleanFromIndex(line: Seq[FileData], index: Int): Option[String] = {
    if (index < line.size && index >= 0) {
      val stringVal = getStringFromIndex(line, index)
      stringVal.map(v => {
        // Yes-like tokens become "1" and anything else "0", e.g. " oui " gives "1" and "no" gives
        // "0"; an empty cell stays None.
        if (List("1", "Y", "YES", "OUI", "O").contains(v.toUpperCase().trim))
          "1"
        else
          "0"
      })
    }
    else None
  }

  def getIndexFromConstant(myConstants: Seq[String], headers: Map[String, Int]): Int = {
    dropWhileHead(myConstants, headers).getOrElse(-1)
  }

  // Index of the first constant that is present in the headers
  private def dropWhileHead(constants: Seq[String], headers: Map[String, Int]): Option[Int] =
    // Candidates are tried in order, e.g. Seq("A","B") with Map("B" -> 3) gives Some(3); with no
    // match it gives None, which becomes -1.
    constants.dropWhile(constant => headers.get(constant).isEmpty).headOption.map(headers(_))

}
