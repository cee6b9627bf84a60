/*
 * Anorm-backed FinalitySamplingDao that writes one row linking a sample, a finality and a
 * qualitometer into prelevements_finalites.
 */
package Quality.ades.dao

import javax.inject.Inject
import anorm._
import Quality.ades.model.FinalitySampling
import play.api.db.Database
import util.database.AbstractDao

class AnormFinalitySamplingDao @Inject()(database: Database) extends FinalitySamplingDao {

    /**
     * @see FinalitySamplingDao.insert
     */
    override def insert(finalitySampling: FinalitySampling): Unit = {
        // withConnection lends a pooled connection for the block and releases it afterwards; it is
        // implicit so that execute can use it.
        database.withConnection { implicit connection =>
            AbstractDao.insert("prelevements_finalites", Seq("numprelevement", "codefinalite", "codequalitometre"))
            .on(
                "numprelevement" -> finalitySampling.sampleId,
                "codefinalite" -> finalitySampling.finality,
                "codequalitometre" -> finalitySampling.qualitometerId
            ).execute()
        }
    }
}
