/*
 * Turns raw text fields into Options, mapping exactly the empty string to None and otherwise
 * parsing the text.
 */
package util

import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

object XMLUtil{

  def getStringOption( elem : String) : Option[String] = {
    elem match {
      case "" => None
      case _ => Some(elem)
    }
  }

  def getIntOption( elem : String) : Option[Int] = {
    elem match {
      case "" => None
      // Text such as "abc" or " " throws NumberFormatException, because only "" is mapped to None.
      case _ => Some(elem.toInt)
    }

  }

  def getDoubleOption( elem : String) : Option[Double] = {
    elem match {
      case "" => None
      case _ => Some(elem.toDouble)
    }

  }

  def getDateOption( elem : String) : Option[DateTime] = {
    elem match {
      case "" => None
      case _ => Some(DateTimeFormat.forPattern("yyyy-MM-dddd").parseDateTime(elem))
    }
  }

}
