package Quality.ades.dao

import com.google.inject.ImplementedBy
import Quality.ades.model.Analysis

/**
 * Guice uses AnormAnalysisDao when no other binding is declared. Every method taking a code works
 * on the table that code identifies. createTableIfNotPresent is protected, so only implementations
 * can create that table. find matches on the BSS code, sample id and parameter code, plus the
 * optional unit, fraction, lieu, date and support, and returns the analysis id as a Double.
 */
@ImplementedBy(classOf[AnormAnalysisDao])
trait AnalysisDao {
    
    /**
     * Insert the given analyses
     * @param code the code to identify the table
     * @param analysisSeq the sequence of analysis to insert
     */
    def insert(code: String, analysisSeq: Seq[Analysis]): Seq[Double]
    
    /**
     * Create the table for the given code if it does not exist
     * @param code the code to identify the table
     */
    protected def createTableIfNotPresent(code:String):Unit
    
    
    /**
     * Remove the given analyses
     * @param code the code to identify the table
     * @param analysisSeq the sequence of analysis to remove
     */
    def remove(code:String, analysisSeq:Seq[Analysis]):Unit 
   
    /**
     * Find the analysis with the given parameters
     * @param codeBss the code of the bss
     * @param numPrelevement the id of the sample
     * @param codeParametre the code of the parameter
     * @param codeUnite the code of the unit
     * @param fraction the fraction
     * @param lieu the lieu
     * @param analyseDate the date of the analyse
     * @return the id of the analysis
     */
    def find(codeBss: String, numPrelevement: Int, codeParametre: String, codeUnite: Option[String],
                                   fraction: Option[String], lieu: Option[String], analyseDate: Option[org.joda.time.DateTime],
                                   support: Option[String]): Option[Double]
    /**
     * Update the remark, status and qualification of an analysis
     * @param codeBss the code of the BSS
     * @param numPrelevement the id of the sample
     * @param codeParametre the code of the parameter
     * @param idAnalysis the id of the analysis
     * @param remark the remark to update
     * @param status the status to update
     * @param qualif the qualification to update
     * @param jobexecutionid the id of the job execution
     */
    def updateAnalysis(codeBss:String, numPrelevement:Int, codeParametre:String, idAnalysis: Double, remark:Option[String], status:Option[String], qualif:Option[String], jobexecutionid:Long):Int
}
