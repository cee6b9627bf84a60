/*
 * Declares the contract for importing a batch of prediction measures for one station; Guice binds
 * it by default to AnormPredImportDao.
 */
package quavoTro.itf

import com.google.inject.ImplementedBy
import fr.aquasys.daeau.iaeau.model.PredMeasure
import quavoTro.anorms.AnormPredImportDao

@ImplementedBy(classOf[AnormPredImportDao])
trait PredImportDao {
  def importMeasures(idStation: Int, source: String, stationType: String, importMode: String,
                      measures: Seq[PredMeasure]) : Int
}
