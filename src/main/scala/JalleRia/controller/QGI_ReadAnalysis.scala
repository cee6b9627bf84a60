package JalleRia.controller

import JalleRia.constants.{AnalysisConstants, ParamConstants}
import JalleRia.controller.QGI_Util._
import model.ImportQualityDefaultValue
import fr.aquasys.daeau.job.model.JobState
import fr.aquasys.daeau.quality.chronicAnalysis.AnalysisImport
import fr.aquasys.utils.JobLogUtil
import fr.aquasys.utils.readFileUtil.FileData
import org.joda.time.DateTime

import scala.util.Try

object QGI_ReadAnalysis {

  /**
   * Read analysis from fields in proper order
   */
  def readAnalysis(stationId: Double, csvLine: Seq[FileData], codeStation: String, headers: Map[String, Int],
                   defaultValue: ImportQualityDefaultValue, dtePrev: Option[DateTime], laboCode: Option[String],
                   refLabo: Option[String], refSamplingLabo: Option[String], refSamplingProducer: Option[String],
                   fileName: String, jobExecutionId: Long, jobLogUtil: JobLogUtil, lineIndex: Int,
                   fraction: Option[String]): Seq[AnalysisImport] = {
    val mutliParametersHeaders = headers.keys.toSeq.filter(_.startsWith("ALQ.12/"))
    // Mandatory parameter code for analysis
    val parametre = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_9), headers))
      .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(ParamConstants.PARAMETRE2), headers)))
      .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(ParamConstants.PARAMETRE3), headers)))
      .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(ParamConstants.PARAMETRE100), headers)))

    // Only a line with neither a parameter column value nor any multi-parameter header is
    // rejected. It is logged and yields an empty list.
    if (parametre.isEmpty && mutliParametersHeaders.isEmpty) {
      jobLogUtil.log(jobExecutionId, JobState.WARNING, "Parameter is not defined on the line : " + lineIndex,
        codeStation, fileName)
      Nil
    } else {

      // The numeric reading is tried first, then the text in ALQ_12, then ALQ.17. The "NM" filter
      // applies to whichever source won, so "nm" in any of them gives None.
      val resultat: Option[String] = getValueFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_12), headers))
        .map(_.toString)
        .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_12), headers)))
        .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List("ALQ.17"), headers))).filter(_.toUpperCase != "NM")

      // A lone "-" becomes the marker "X". Only "X" or a whole number is kept as unit id, so "27"
      // gives Some("27") while "mg/L" gives None and later goes to unitSymbol.
      val codeUnite: Option[String] = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_27), headers))
        .map(u => if (u.trim == "-") "X" else u)
      val idUnite = if (codeUnite.contains("X")) codeUnite else Try(codeUnite.get.toInt).toOption.map(_.toString)


      val lieu1 = getStringFromIndex(csvLine,getIndexFromConstant(List(AnalysisConstants.ALQ_14),headers))
      // Field codes (TERRAIN, 1, O, T) map to "1" and laboratory codes (LABO, 2, L, N) map to "2".
      // Any other text gives "0", and an empty cell stays None.
      val lieu=lieu1.map(_.toUpperCase) match{
        case Some("TERRAIN") =>Some("1")
        case Some("1") =>Some("1")
        case Some("2") =>Some("2")
        case Some("L") =>Some("2")
        case Some("N") =>Some("2")
        case Some("O") =>Some("1")
        case Some("T") =>Some("1")
        case Some("LABO") =>Some("2")
        case Some(autre)=>Some("0")
        case None => None
      }

      val dteanaly = getDateFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_10), headers))

      // getResultFinal calls `.get` on its input, so it is only called when a raw result exists.
      val resultatFinal: Option[Double] = if (resultat.isDefined) {
        getResultFinal(resultat,jobExecutionId,lineIndex,codeStation,fileName)}
      else None

      val valeur=getStringFromIndex(csvLine,getIndexFromConstant(List(AnalysisConstants.ALQ_100),headers))
      // Comparison signs are stripped and a comma becomes a dot, so "<=0,05" gives 0.05.
      // Unparseable text gives None. It is a var because the remark step below may fill it from
      // the result.
      var quantitationLimit:Option[Double] = if (valeur.isDefined
        && valeur.getOrElse("")!="")
        Try(valeur.get.replaceAll("<","").replaceAll(">","").replaceAll("=","").replaceAll(",",".").toDouble).toOption
      else None

      // The detection limit is parsed the same way as the quantification limit. It is also a var
      // so that remark code "2" can fill it.
      val valeur1=getStringFromIndex(csvLine,getIndexFromConstant(List(AnalysisConstants.ALQ_101),headers))
      var detectionLimit:Option[Double] = if (valeur1.isDefined
        && valeur1.getOrElse("")!="")
        Try(valeur1.get.replaceAll("<","").replaceAll(">","").replaceAll("=","").replaceAll(",",".").toDouble).toOption
      else None

      // "-1" counts as no remark code, so the remark is then deduced from the result text.
      val remarkCode = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_13), headers)).filter(_.trim != "-1")
      // An explicit code "10" copies the parsed result into an empty quantification limit, and "2"
      // copies it into an empty detection limit. With no code, a result containing '<' gives "10"
      // (and fills the limit), '>' gives "3" and anything else gives "1".
      val remark =
        if(remarkCode.isDefined){
          if(remarkCode.get == "10"){
            if(quantitationLimit.isEmpty)
              quantitationLimit = resultatFinal
          } else if (remarkCode.get == "2"){
            if(detectionLimit.isEmpty)
              detectionLimit = resultatFinal
          }
          remarkCode
        } else{
          if (resultat.isDefined){
            // The "0" prefix does not change the sign checks below; only the presence of '<' or
            // '>' decides the remark.
            val resul = if (resultat.get.indexOf(",") >= 0)
              Some("0"+resultat.get)
            else if (resultat.get.indexOf(".")>=0)
              Some("0"+resultat.get)
            else resultat

            if (resul.get.indexOf("<")>=0){
              if(quantitationLimit.isEmpty)
                quantitationLimit = resultatFinal
              Some("10")
            } else if (resul.get.indexOf(">")>=0)
              Some("3")
            else {
              Some("1")
            }
          } else Some("0") // impossible to deduce the remark
        }

      val analysisQualificationIdx = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_18), headers))

      // Known words map directly: INCERTAINE→3, INCORRECTE→2, BRUTE→4, CORRECTE/VALIDATED→1. A
      // missing cell or text that is not a number falls back to the default qualification, or 4.
      val qualif: Int = analysisQualificationIdx match {
        case Some(raw) => raw.toUpperCase match {
          case "INCERTAINE" => 3
          case "INCORRECTE" => 2
          case "BRUTE" => 4
          case "CORRECTE" | "VALIDATED" => 1
          // For a numeric qualification, a status cell equal to 1 forces 4; otherwise the number
          // is kept. Without a status cell the qualification becomes 1, whatever the number.
          case number => try {
            val number = raw.toInt
            val stat = getValueFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_29), headers))
            if (stat.isDefined){
              if (stat.contains(1d)) 4 else number //force qualif to 4 if raw status
            }
            else 1
          } catch {
            case _: Throwable => defaultValue.qualification.getOrElse(4)

          }
        }
        case None => defaultValue.qualification.getOrElse(4)
      }

      // A numeric ALQ_29 status is used as is. Without one, the status is derived from the
      // qualification word: BRUTE→1, the other known words→2. Anything else falls back to the
      // default status, or 1.
      val status: Int = {
        val statusIdx = getValueFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_29), headers))
        if(statusIdx.isDefined){
          try {
            val status = getValueFromIndex(csvLine,getIndexFromConstant(List(AnalysisConstants.ALQ_29), headers))
            status.get.toInt
          } catch {
            case _: Throwable =>  defaultValue.status.getOrElse(1)
          }
        } else{
          if(analysisQualificationIdx.isDefined){
            analysisQualificationIdx.get.toUpperCase match {
              case "INCERTAINE" => 2
              case "INCORRECTE" => 2
              case "BRUTE" => 1
              case "CORRECTE" => 2
              case "VALIDATED" => 2
              case number =>  defaultValue.status.getOrElse(1)
            }
          }else{
            defaultValue.status.getOrElse(1)
          }
        }
      }

      val numlabo:Option[String]=getStringFromIndex(csvLine,getIndexFromConstant(List(AnalysisConstants.ALQ_23),headers)).map(_.take(20))
      val rendementextraction:Option[Double] = getValueFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_107), headers))

      if(codeUnite.isEmpty && mutliParametersHeaders.isEmpty) {
        jobLogUtil.log(jobExecutionId, JobState.WARNING, "Analysis integrated without unit : " +
          parametre.get + " - " + dtePrev + " on line " + lineIndex, codeStation, fileName)
      }

      val methodCode = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_20), headers))

      // Holds the fields shared by every record of the line. A laboratory id comes from the
      // defaults only when no laboratory code was given.
      val baseAnalysis = new AnalysisImport(stationId, 0L, 0d, 0d,
        sampleDate = dtePrev,
        analysisDate = dteanaly,
        quantificationLimit = quantitationLimit,
        detectionLimit = detectionLimit,
        insitu = lieu,
        qualification = Some(qualif.toString),
        status = Some(status.toString),
        fraction = fraction,
        methodId = methodCode.flatMap(m => Try(m.toInt).toOption),
        methodCode = methodCode,
        laboId = if(laboCode.isEmpty) defaultValue.labo else None,
        laboCode = laboCode,
        refLabo = refLabo,
        refExtAnalysisProducer = getDateFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_103), headers)),
        refSamplingLabo = refSamplingLabo,
        refSamplingProducer = refSamplingProducer,
        accreditationCodePrelevement = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_111), headers)),
        accreditationDatePrelevement = getDateFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_112), headers)),
        producerAnalysis = getStringBooleanFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_28), headers)),
        urgentAnalysis = getStringBooleanFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_15), headers)),
        qualificationComment = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_16), headers)),
        analysisComment = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_17), headers)),
        extractionYield = rendementextraction,
        jobExecutionId = Some(jobExecutionId)
      )

      // Each multi-parameter record starts from copies of the line's limits, so filling a limit
      // for one parameter does not leak into the next one.
      if (mutliParametersHeaders.nonEmpty) {
        // each header "ALQ.12/<parameter>/<unit>" holds the result of one parameter
        mutliParametersHeaders.map { paramHeader =>
            // The header must split into exactly three parts; otherwise the pattern match throws.
            // For example, "ALQ.12/1340/162" gives parameter "1340" and unit "162".
            val Array(_, currentParameter, currentUnit) = paramHeader.split('/')
            val currentResult = getValueFromIndex(csvLine, getIndexFromConstant(List(paramHeader), headers))
              .map(_.toString)
              .orElse(getStringFromIndex(csvLine, getIndexFromConstant(List(paramHeader), headers)))

            // An unparseable cell gives None here, unlike in single mode, where a present result
            // is always passed to getResultFinal.
            val currentFinalResult = currentResult.flatMap(r => getResultFinal(Some(r),jobExecutionId,lineIndex,codeStation,fileName))
            var currentQuantitationLimit = quantitationLimit
            var currentDetectionLimit = detectionLimit

            // Same remark rules as the single-parameter case. With no remark code, an unparseable
            // result gives "0" and an empty cell gives None.
            val currentRemark =
              if(remarkCode.isDefined){
                if(remarkCode.get == "10"){
                  if(currentQuantitationLimit.isEmpty)
                    currentQuantitationLimit = currentFinalResult
                } else if (remarkCode.get == "2"){
                  if(currentDetectionLimit.isEmpty)
                    currentDetectionLimit = currentFinalResult
                }
                remarkCode
              } else{
                if (currentResult.isDefined && currentFinalResult.isDefined) {
                  val resul = if (currentResult.get.indexOf(",") >= 0)
                    Some("0"+currentResult.get)
                  else if (currentResult.get.indexOf(".")>=0)
                    Some("0"+currentResult.get)
                  else currentResult
                  if(resul.get.indexOf("<")>=0){
                    if(currentQuantitationLimit.isEmpty)
                      currentQuantitationLimit = currentFinalResult
                    Some("10")
                  } else if(resul.get.indexOf(">") >= 0)
                      Some("3")
                    else
                      Some("1")
                }
                else if (currentResult.isDefined) Some("0") // impossible to deduce the remark
                else None // result not defined so remark is none too
              }

            // Parameter and unit codes longer than five characters are dropped. Records whose
            // remark is None, meaning an empty cell with no remark code, are filtered out after
            // the map.
            baseAnalysis.copy(
              result = currentFinalResult,
              remark = currentRemark,
              quantificationLimit = currentQuantitationLimit,
              detectionLimit = currentDetectionLimit,
              parameter = if(currentParameter.length<=5) Some(currentParameter) else None,
              unit = if(currentUnit.length<=5) Some(currentUnit) else None
            )
        }.filter(_.remark.isDefined)
      }
      else{
        // A parameter longer than five characters is dropped. The raw unit text is kept as a
        // symbol only when no unit id could be derived.
        List(baseAnalysis.copy(
          parameter = if(parametre.exists(_.length>5)) None else parametre,
          codeSupport = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_113), headers)),
          unit = idUnite,
          idStation = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_114), headers)),
          unitSymbol = if (idUnite.isDefined) None else codeUnite,
          result = resultatFinal,
          remark = remark,
          accreditation = getStringFromIndex(csvLine, getIndexFromConstant(List(AnalysisConstants.ALQ_115), headers))
        ))
      }
    }
  }

  /**
   * Extract the numeric value of a raw result,
   * dropping the leading comparison sign ('<' or '>') if any
   */

  def getResultFinal (resultat:Option[String],jobExecutionId: Long, lineIndex: Int, station: String,
                      fileName: String):Option[Double]={
    // A value starting with a separator gets a leading zero, so ".5" becomes "0.5".
    val resul = if (resultat.get.indexOf(",")==0)
                  Some("0"+resultat.get)
                else if (resultat.get.indexOf(".")==0)
                  Some("0"+resultat.get)
                else resultat
    // Without any comparison sign, the whole trimmed text is parsed.
    if ((resul.get.indexOf("<") < 0) && ((resul.get.indexOf(">") < 0))) {
      // Taking from the right the untrimmed length returns the whole trimmed string, since
      // trimming never lengthens it.
      val nbr: String = resul.get.trim().takeRight(resul.get.size)
      if (nbr.indexOf(",")==0)
        Some("0"+nbr)
      else if (nbr.indexOf(".")==0)
        Some("0"+nbr)
      // Only the parsed value is returned; the success flag is ignored.
      val testDouble: (Boolean,Option[Double])  = isDouble(nbr,jobExecutionId,lineIndex,station,fileName)
      return testDouble._2
    } else {
      // With a sign, the first character after trimming is removed, so "<0,5" becomes "0,5" and
      // isDouble returns 0.5.
      val nbr: String = resul.get.trim().drop(1)
      if (nbr.indexOf(",")==0)
        Some("0"+nbr)
      else if (nbr.indexOf(".")==0)
        Some("0"+nbr)

      val testDouble: (Boolean,Option[Double]) = isDouble(nbr,jobExecutionId,lineIndex,station,fileName)
      testDouble._2
    }
  }

  /**
   * Try to convert a string to a double and return
   * this double with a boolean which indicates if this string is clean
   */
  def isDouble(nombre:String,jobExecutionId: Long, lineIndex: Int, station: String,
               fileName: String): (Boolean, Option[Double] )={
    // Three attempts are made: the text as is, then with commas turned into dots, then with dots
    // turned into commas. The flag is true as soon as one parse succeeds.
    try{
      (true,Some(nombre.toDouble))
    } catch {
      case t:Throwable => try {
        (true,Some(nombre.replace(',','.').toDouble))
      } catch {
        // When all three parses fail, the result is (false, None) and no exception reaches the
        // caller.
        case t:Throwable =>try{(true,Some(nombre.replace('.',',').toDouble))}catch {
          case t:Throwable => (false, None)
        }
      }
    }
  }
}
