package ades.dao

import javax.inject.{Inject, Singleton}

import ades.model.Contributor
import com.google.inject.ImplementedBy
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.daeau.referentials.contributor.model.ContributorLight

/**
 * The contributors met in ADES data, found by SIRET or SANDRE code in the referential, or created there.
 */
@ImplementedBy(classOf[AnormContributorDao])
trait ContributorDao {
  def getOrInsert(contributor: Contributor, jobExecutionId: Long): Int
}

@Singleton
class AnormContributorDao @Inject()(contributorsDao: ContributorsDao) extends ContributorDao {
  override def getOrInsert(contributor: Contributor, jobExecutionId: Long): Int =
    contributorsDao.createContributors(Seq(ContributorLight(None, contributor.siret, Some(contributor.name), contributor.sandre,
      Some(jobExecutionId))), None).head.id.get
}
