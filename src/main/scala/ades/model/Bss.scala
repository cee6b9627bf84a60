/*
 * Identifies a BSS entry: a required wanted code plus optional codes and a numeric id.
 */
package ades.model

case class Bss(
    wantedCode:String,
    oldCode:Option[String] = None,
    newCode:Option[String] = None,
    id:Option[Double] = None,
    dbCode:Option[String] = None)
