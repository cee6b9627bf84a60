/*
 * Fetches borehole records from a WFS geology service and turns each returned feature into a
 * SolviViaBorehole. There are three fetch methods, filtering by department number, INSEE commune
 * code or BSS id. Each builds the same request apart from the filtered property and parses the
 * reply with a parser that has external entities switched off. Each then calls itself with the
 * start index moved on, adding each page to the caller-supplied accumulator, and returns that
 * accumulator once a page holds no features.
 */
package util

import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import solviVia.model.SolviViaBorehole

import javax.xml.parsers.{SAXParser, SAXParserFactory}
import scala.xml.XML

object SolviViaUtil {

  val BOREHOLE_NATURE = 6
  val WGS84_PROJECTION = 16
  val INSTALLATION_TYPE_BOREHOLE = 0

  // Parser that does not resolve external entities
  private def secureParser : SAXParser = {
    // A new factory and parser are built on every call, so each page load gets its own parser
    // instance.
    val factory = SAXParserFactory.newInstance()
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.newSAXParser()
  }

  // Results are fetched 1000 at a time until an empty page comes back
  def getSolviViaBoreholesByDeptment(department : Int, acc : Seq[SolviViaBorehole], index : Int, sandreCodes: Seq[SandreCode], jobExecutionId: Long) : Seq[SolviViaBorehole] = {
    // The filter is a URL-encoded PropertyIsLike on num_departement with '*' as wildcard, and the
    // department number is concatenated into the Literal unescaped.
    val response = XML.withSAXParser(secureParser).load("http://geoservices.brgm.fr/geologie?SERVICE=WFS&VERSION=1.1.0&REQUEST=getFeature" +
      "&TYPENAME=BSS_TOTAL_AVEC_LABEL&maxFeatures=1000&STARTINDEX=" + index + "&FILTER=%3CFilter%3E%3CPropertyIsLike%20wildCard%3D%22*%22%20singleChar%3D%22.%22%20escape%3D%22!%22%3E%3CPropertyName%3Enum_departement%3C%2FPropertyName%3E%3CLiteral%3E" + department + "%3C%2FLiteral%3E%3C%2FPropertyIsLike%3E%3C%2FFilter%3E")
    val boreholeList : Seq[SolviViaBorehole] =
      (response \\ "featureMember").map(elem => SolviViaBorehole.parseSolviVia(elem \ "BSS_TOTAL_AVEC_LABEL", jobExecutionId.toInt, sandreCodes))
    if(boreholeList.nonEmpty) {
      // Starting at index 0 with an empty acc, a page of 1000 leads to a call at index 1000 with
      // 1000 accumulated, and a page of 0 then ends it.
      getSolviViaBoreholesByDeptment(department, acc ++ boreholeList, index + 1000, sandreCodes, jobExecutionId)
    } else {
      // An empty first page returns the passed accumulator unchanged.
      acc
    }
  }

  def getSolviViaBoreholesByCity(codeInsee : String, acc : Seq[SolviViaBorehole], index : Int, sandreCodes: Seq[SandreCode], jobExecutionId: Long) : Seq[SolviViaBorehole] = {
    val response = XML.withSAXParser(secureParser).load("http://geoservices.brgm.fr/geologie?SERVICE=WFS&VERSION=1.1.0&REQUEST=getFeature" +
      "&TYPENAME=BSS_TOTAL_AVEC_LABEL&maxFeatures=1000&STARTINDEX=" + index + "&FILTER=%3CFilter%3E%3CPropertyIsLike%20wildCard%3D%22*%22%20singleChar%3D%22.%22%20escape%3D%22!%22%3E%3CPropertyName%3Einsee_commune%3C%2FPropertyName%3E%3CLiteral%3E" + codeInsee + "%3C%2FLiteral%3E%3C%2FPropertyIsLike%3E%3C%2FFilter%3E")
    val boreholeList : Seq[SolviViaBorehole] =
      (response \\ "featureMember").map(elem => SolviViaBorehole.parseSolviVia(elem \ "BSS_TOTAL_AVEC_LABEL", jobExecutionId.toInt, sandreCodes))
    if(boreholeList.nonEmpty) {
      getSolviViaBoreholesByCity(codeInsee, acc ++ boreholeList, index + 1000, sandreCodes, jobExecutionId)
    } else {
      acc
    }
  }

  def getSolviViaBoreholesByBSS(codeBss : String, acc : Seq[SolviViaBorehole], index : Int, sandreCodes: Seq[SandreCode], jobExecutionId: Long) : Seq[SolviViaBorehole] = {
    val response = XML.withSAXParser(secureParser).load("http://geoservices.brgm.fr/geologie?SERVICE=WFS&VERSION=1.1.0&REQUEST=getFeature" +
      "&TYPENAME=BSS_TOTAL_AVEC_LABEL&maxFeatures=1000&STARTINDEX=" + index + "&FILTER=%3CFilter%3E%3CPropertyIsLike%20wildCard%3D%22*%22%20singleChar%3D%22.%22%20escape%3D%22!%22%3E%3CPropertyName%3Ebss_id%3C%2FPropertyName%3E%3CLiteral%3E" + codeBss + "%3C%2FLiteral%3E%3C%2FPropertyIsLike%3E%3C%2FFilter%3E")
    val boreholeList : Seq[SolviViaBorehole] =
      (response \\ "featureMember").map(elem => SolviViaBorehole.parseSolviVia(elem \ "BSS_TOTAL_AVEC_LABEL", jobExecutionId.toInt, sandreCodes))
    if(boreholeList.nonEmpty) {
      getSolviViaBoreholesByBSS(codeBss, acc ++ boreholeList, index + 1000, sandreCodes, jobExecutionId)
    } else {
      acc
    }
  }

}
