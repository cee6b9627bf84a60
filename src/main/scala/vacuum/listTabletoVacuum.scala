/*
 * Pairs a name with a number held as a string.
 */
package vacuum

case class listTabletoVacuum(name: String, number: String)
