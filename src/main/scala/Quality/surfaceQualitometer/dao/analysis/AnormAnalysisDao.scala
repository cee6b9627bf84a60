/*
 * Creates one analysis table per station through Play's Database and Anorm. The station id is
 * spliced into the table name, so each station gets its own table named analyses_ followed by the
 * id. For example, id 42 gives analyses_42.
 */
package Quality.surfaceQualitometer.dao.analysis

import javax.inject.Inject
import anorm._
import play.api.db.Database

/**
 * The Database is taken implicitly, and each call borrows a connection from it.
 */
class AnormAnalysisDao @Inject() (implicit database : Database) extends AnalysisDao {
  override def create(stationId: Int): Unit = {

    // withConnection hands the block a connection and releases it when the block ends, and the
    // connection is implicit so that execute() can find it.
    database.withConnection {implicit c =>
      // #$ inserts stationId as raw text, not as a bound parameter, because a table name cannot be
      // bound. IF NOT EXISTS makes repeated calls do nothing rather than fail, but an existing
      // table keeps its old columns. The Boolean that execute() returns is discarded.
      SQL"""
                CREATE TABLE IF NOT EXISTS analyses_#$stationId (
                    numanalyse real,
                    numprelevement real,
                    codequalitometre real,
                    dateanalyse timestamp without time zone,
                    heureanalyse timestamp without time zone,
                    codeproducteur real,
                    referenceproducteur character varying(100),
                    codelabo real,
                    numlabo character varying(20),
                    referencelabo character varying(100),
                    accreditation character varying(1),
                    resultat real,
                    codeparametre character varying(5),
                    codeunite character varying(5),
                    coderemarque character varying(2),
                    codelieu character varying(1),
                    codedifficulte character varying(1),
                    codequalification character varying(1),
                    codemethode character varying(5),
                    codefraction character varying(5),
                    codemethodefraction character varying(5),
                    codesupport character varying(5),
                    statutmesure character varying(1),
                    commentaireanalyse text,
                    commentaireresultat text,
                    numechantillon integer,
                    incertitudeanalytique real,
                    codesolvant character varying(5),
                    methodeextraction character varying(5),
                    rendementextraction real,volumefiltre real,
                    coderesponsable integer,  resultatref real,
                    limitequantification real,
                    limitedetection real,
                    seuilsaturation real,
                    numoperation character varying(5),
                    numdossier character varying(5),
                    profdebut real,
                    proffin real
                )
        """.execute()
    }
  }
}
