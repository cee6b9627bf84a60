/*
 * Data-access contract for Cavity rows, which Guice binds to AnormCavityDao by default.
 */
package zenberio.dao.db.cavity

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormCavityDao])
trait CavityDao {

  def getAll() : Seq[Cavity]

  def get(installationId : Int) : Option[Cavity]

  def insert (cavity: Cavity) : Unit

  def update (cavity : Cavity) : Unit
}
