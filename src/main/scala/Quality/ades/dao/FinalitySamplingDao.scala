package Quality.ades.dao

import com.google.inject.ImplementedBy
import Quality.ades.model.FinalitySampling

/**
 * Data Access Object used for CRUD operations on a finality sampling based objects
 */
@ImplementedBy(classOf[AnormFinalitySamplingDao])
trait FinalitySamplingDao {

    /**
     * Insert the given finality sampling
     * @param finalitySampling - the finality sampling to insert
     */
    def insert(finalitySampling: FinalitySampling): Unit
}
