package Quality.ades.dao

import com.google.inject.ImplementedBy
import Quality.ades.model.Specimen

/**
 * Data Access Object used for CRUD operations on a echantillon based objects
 */
@ImplementedBy(classOf[AnormSpecimenDao])
trait SpecimenDao {

    /**
     * Insert the given echantillon
     * @param specimen - the echantillon to insert
     */
    def insert(specimen: Specimen): Option[Double]
}
