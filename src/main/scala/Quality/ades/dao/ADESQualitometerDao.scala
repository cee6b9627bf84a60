/*
 * Declares the Guice-bound contract for importing one AdesQualitometer with its Bss, user, filters
 * and job execution id, returning a Double.
 */
package Quality.ades.dao

import ades.controller.AdesFilter
import com.google.inject.ImplementedBy
import ades.model._
import Quality.ades.domain.AdesQualitometer

@ImplementedBy(classOf[AnormADESQualitometerDao])
trait ADESQualitometerDao {
    
     def importAdesQualitometer(qualito: AdesQualitometer,bss:Bss,user:String,filters:AdesFilter,jobExecutionId:Long):Double;
}
