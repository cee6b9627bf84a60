/*
 * Lookup and write contract for flow obstructions keyed by installation id. Guice injects
 * AnormFlowObstructionDao unless another binding is given.
 */
package zenberio.dao.db.obstacle

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormFlowObstructionDao])
trait FlowObstructionDao {
  def getAll(): Seq[FlowObstruction]

  def get(installationId: Int): Option[FlowObstruction]

  def update(flow: FlowObstruction): Int

  def insert(flow: FlowObstruction): Int
}
