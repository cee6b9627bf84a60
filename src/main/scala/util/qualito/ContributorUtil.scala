/*
 * Turns a stored import-quality default value, whose sampler, producer and lab are contributor
 * ids, into an ImportQualityDefaultValueFind holding a text identifier for each of those three
 * contributors, looked up through the implicit ContributorsDao; all other fields are copied
 * unchanged.
 */
package util.qualito

import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.rabbitmq.util.LogUtil
import model.{ImportQualityDefaultValue, ImportQualityDefaultValueFind}

object ContributorUtil {

  /**
   * The three ids are resolved independently, so a missing contributor only empties its own field;
   * a found contributor with no siret, sandre or name also yields None.
   */
  def getDefaultValue(oldDefaultValue : ImportQualityDefaultValue)
                     (implicit LogUtil: LogUtil, contributorDao : ContributorsDao) : ImportQualityDefaultValueFind = {

    // An undefined id skips the DAO call. An id the DAO finds nothing for, such as Some(5) with no
    // contributor 5, gives None.
    val sampler = if(oldDefaultValue.sampler.isDefined) contributorDao.getWithId(oldDefaultValue.sampler.get) else None
    val producer = if(oldDefaultValue.producer.isDefined) contributorDao.getWithId(oldDefaultValue.producer.get) else None
    val labo = if(oldDefaultValue.labo.isDefined) contributorDao.getWithId(oldDefaultValue.labo.get) else None

    // Each contributor is identified by its siret, else its sandre code, else its name
    ImportQualityDefaultValueFind(
      if(sampler.isDefined) if (sampler.get.siret.isDefined) sampler.get.siret else if(sampler.get.sandre.isDefined) sampler.get.sandre else sampler.get.name else None,
      if(producer.isDefined) if (producer.get.siret.isDefined) producer.get.siret else if(producer.get.sandre.isDefined) producer.get.sandre else producer.get.name else None,
      if(labo.isDefined) if (labo.get.siret.isDefined) labo.get.siret else if(labo.get.sandre.isDefined) labo.get.sandre else labo.get.name else None,
      oldDefaultValue.support,
      oldDefaultValue.fraction,
      oldDefaultValue.status,
      oldDefaultValue.qualification,
      oldDefaultValue.determiner,
      oldDefaultValue.contactPrev,
      oldDefaultValue.contactDeterminateur,
      oldDefaultValue.method
    )
  }
}
