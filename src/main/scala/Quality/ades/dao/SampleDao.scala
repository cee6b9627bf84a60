package Quality.ades.dao

import com.google.inject.ImplementedBy
import Quality.ades.model.Sample

/**
 * Data Access Object used for CRUD operations on a sample based objects
 */
@ImplementedBy(classOf[AnormSampleDao])
trait SampleDao {

    /**
     * Insert the given sample
     * @param sample - the sample to insert
     */
    def insert(sample: Sample): Option[Double]

    /**
     * Update a field for a sample
     * @param field the field to update
     * @param value the new value to put inside the field
     * @param sample the id of the sample
     * @param qualitometre the id of the qualitometre
     */
    def update(field: String, value: Any, sample: Double, qualitometre: Double): Unit

    /**
     * Update the main information of a sample
     * @param codebss code bss site where the sample are created
     * @param numprelev the id of the sample
     */
    def majInfoPrincipal(codebss: String, numprelev: Double): Unit
}
