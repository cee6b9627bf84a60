package caldavex.model

/**
 * One indice result, inserted through CaldavexDao.createIndices with the operation's ids.
 */
case class CaldavexIndice(codeParam: String, codeIndice: String, result: Double)
