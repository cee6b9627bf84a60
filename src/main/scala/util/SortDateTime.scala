/*
 * Gives mixing classes an implicit chronological Ordering of Joda DateTime, used by sorted, max
 * and min.
 */
package util

import org.joda.time.{DateTime, DateTimeComparator}

trait SortDateTime {
  implicit val ordering = new Ordering[DateTime] {
    val dtComparer = DateTimeComparator.getInstance()

    override def compare(x: DateTime, y: DateTime) = dtComparer.compare(x, y)
  }
}
