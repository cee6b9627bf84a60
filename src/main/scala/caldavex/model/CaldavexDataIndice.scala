/*
 * Pairs one operation with its indice results, matching the argument types of
 * CaldavexDao.getOrCreateOperation and createIndices.
 */
package caldavex.model

case class CaldavexDataIndice(operation: CaldavexOperation, indices: Seq[CaldavexIndice])
