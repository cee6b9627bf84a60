package caldavex.model

/**
 * One list result keyed by its Caldavex code, inserted through CaldavexDao.createLists.
 */
case class CaldavexList(codeCaldavex: String, result: Double)
