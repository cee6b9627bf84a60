// Stand-in for the maker's library fr.aquasys (not available): a quality parameter to create or update. The
// positions the callers leave None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.referentials.parameter.domain

import org.joda.time.DateTime

case class ParameterInput(code: String, name: String, p3: Option[String] = None, creation: Option[DateTime] = None,
                          deletion: Option[DateTime] = None, p6: Option[String] = None, p7: Option[String] = None,
                          p8: Option[String] = None, p9: Option[String] = None, p10: Option[String] = None,
                          p11: Option[String] = None, p12: Option[String] = None, p13: Option[String] = None,
                          p14: Option[String] = None, p15: Option[String] = None, p16: Option[String] = None,
                          p17: Option[String] = None, p18: Option[String] = None, p19: Option[String] = None,
                          isPhysical: Option[String] = None, p21: Option[String] = None, p22: Option[String] = None,
                          p23: Option[String] = None, p24: Option[String] = None, p25: Option[String] = None,
                          p26: Option[String] = None, p27: Option[String] = None, p28: Option[String] = None,
                          p29: Option[String] = None, codeSiseau: Option[String] = None, p31: Option[String] = None,
                          p32: Option[String] = None, qualiteParamId: Option[Long] = None, p34: Option[String] = None)
