package Quality.ades.dao

import javax.inject.Inject
import anorm.SqlParser._
import anorm._
import Quality.ades.model.Specimen
import play.api.db.Database

/**
 * Anorm implementation of the SpecimenDao
 */
class AnormSpecimenDao @Inject()(database: Database) extends SpecimenDao {

    /**
     * @see SpecimenDao.insert
     */
    override def insert(specimen: Specimen): Option[Double] = {
        // Both the number lookup and the insert run on this same connection.
        database.withConnection { implicit connection =>
            // Specimen numbers restart for each sample. The next one is this sample's
            // highest plus one, or 1 when it has none (1 and 2 exist, so 3).
            val id = SQL"""
                SELECT COALESCE(MAX(numechantillon), 0) + 1
                FROM prelevements_echantillons
                WHERE numprelevement=${specimen.sampleId} AND codequalitometre=${specimen.qualitometerId}
                LIMIT 1
            """.as(scalar[Double].single)

            // Joda DateTime values become java.util.Date so that Anorm can bind them; a None start
            // date or hour stays None and is written as NULL.
            val startDate = specimen.startDate.map(d => d.toDate)
            val startHour = specimen.startHour.map(d => d.toDate)

            // The VALUES order follows the column list. The number computed above is stored as
            // numechantillon, so the value returned below matches the row written.
            SQL"""
                INSERT INTO prelevements_echantillons (
                    numechantillon,
                    numprelevement,
                    datedebut,
                    heuredebut,
                    reference,
                    commentaire,
                    methodeconservation,
                    codequalitometre
                ) VALUES (
                    ${id},
                    ${specimen.sampleId},
                    ${startDate},
                    ${startHour},
                    ${specimen.reference},
                    ${specimen.comment},
                    ${specimen.preservationMethod},
                    ${specimen.qualitometerId}
                )
            """.execute()

            // The result is Some whenever both statements succeed; a failing query or insert
            // throws instead of yielding None.
            Some(id)
        }
    }
}
