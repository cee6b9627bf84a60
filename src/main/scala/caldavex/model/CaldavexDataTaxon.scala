package caldavex.model

/**
 * Pairs one operation with its taxon results, the input shape for CaldavexDao.createLists.
 */
case class CaldavexDataTaxon(operation: CaldavexOperation, hydrobioList: Seq[CaldavexList])
