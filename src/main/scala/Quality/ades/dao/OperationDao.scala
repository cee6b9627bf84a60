package Quality.ades.dao

import com.google.inject.ImplementedBy
import Quality.ades.model.Operation
import org.joda.time.DateTime

/**
 * Data Access Object used for CRUD operations on a operation based objects
 */
@ImplementedBy(classOf[AnormOperationDao])
trait OperationDao {

    /**
     * Insert the given operation
     * @param operation - the operation to insert
     */
    def insert(operation: Operation, jobExecutionId:Option[Long]): Option[Double]

    /**
     * Update a column of an operation
     * @param field the field to update
     * @param value the new value to put inside the field
     * @param id the id of the row
     */
    def update(field: String, value: Any, id: Double): Unit

    /**
     * Retrieves the last operation of a site
     * @param bssCode site code
     */
    def getLastOperation(bssCode: String, idCampaign: Option[Double]): Option[Operation]

    /**
     * Update the main information of an operation
     * @param codebss code bss site where the operation is created
     * @param numprelev the id of the operation
     */
    def majInfoPrincipal(codebss:String, numprelev: Double):(Int, Int)

    /**
     * Get the last operation date
     * @param id the id of the site
     * @param idCampaign the id of the campaign
     */
    def getLastDate(id: Double, idCampaign:Option[Double]): Option[DateTime]

    /**
     * Get the list of all operations for the given id
     * @param id the id
     * @return a sequence of operation
     */
    def getAllFor(id:Double):Seq[Operation]

    /**
     * Update the qualification for an operation
     * @param qualito the new qualitometre to set
     * @param operation the operation to update
     */
    def majQualificationHydrobio(qualito: String, operation:Double):Int

    /**
     * Delete the hydrobiology operations of a site
     * @param code2 code site where the operations are created
     */
    def purgeAllHydrobio(code2: String): Unit

}
