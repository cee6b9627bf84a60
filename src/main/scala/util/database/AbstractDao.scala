/*
 * Builds Anorm SQL text where each column name doubles as its own named placeholder; for example,
 * table t with fields a and b gives INSERT INTO t(a,b) VALUES({a},{b}).
 */
package util.database

import anorm.{SQL, SqlQuery}

object AbstractDao {

  def insert(table: String, fields: Seq[String]): SqlQuery = SQL(getStringInsert(table, fields))

  /**
   * Conditions are column names as well, each matched by equality on a placeholder of the same
   * name and joined with and.
   */
  def update(table: String, fields: Seq[String], conditions: String*): SqlQuery = SQL("UPDATE " + table +
    " SET " + fields.map(field => field + "={" + field + "}").mkString(",") +
    " WHERE " + conditions.map(condition => condition + "={" + condition + "}").mkString(" and "))

  def getStringInsert(table: String, fields: Seq[String]): String =
    "INSERT INTO " + table + "(" + fields.mkString(",") +
      ") VALUES(" + fields.map(field => "{" + field + "}").mkString(",") + ")"
}
