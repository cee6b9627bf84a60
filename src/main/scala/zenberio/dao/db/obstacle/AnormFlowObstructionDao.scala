/*
 * Reads and writes rows of the inst_obstacles table as FlowObstruction values through Anorm. Each
 * method borrows its own pooled connection through withConnection. Reads map rows with
 * FlowObstruction.parser, and writes bind each field as a parameter keyed on codeinstallation,
 * then return the obstruction's id.
 */
package zenberio.dao.db.obstacle

import javax.inject.Inject

import anorm.SqlStringInterpolation
import play.api.db.Database

class AnormFlowObstructionDao @Inject()(database: Database) extends FlowObstructionDao {

  override def getAll(): Seq[FlowObstruction] = database.withConnection { implicit c =>
    SQL"SELECT * from inst_obstacles".as(FlowObstruction.parser.*)
  }

  override def get(installationId: Int): Option[FlowObstruction] = database.withConnection { implicit c =>
    // singleOpt gives None when no row has this installation id, and it throws if more than one
    // row does.
    SQL"SELECT * from inst_obstacles WHERE codeinstallation=$installationId".as(FlowObstruction.parser.singleOpt)
  }

  override def update(flow: FlowObstruction): Int = {
    database.withConnection { implicit c =>
      // The interpolated values go to the driver as bound parameters rather than being spliced
      // into the SQL text. A None validity date binds as NULL.
      SQL"""UPDATE inst_obstacles SET
                 datevalidite=${flow.validityDate.map(_.toDate)},
                 codeusage=${flow.usageCode},
                 codetype=${flow.typeCode},
                 codestatut=${flow.statusCode},
                 codehauteurchute=${flow.fallHeightCode},
                 codevalidite=${flow.validityCode},
                 codedispositifecoulement=${flow.flowDeviceCode}
                 WHERE codeinstallation=${flow.id}"""
        .executeUpdate()
    }
    // Returns the id whatever row count executeUpdate reported, so a call that matched no row
    // still yields flow.id.
    flow.id
  }

  override def insert(flow: FlowObstruction): Int = {
    database.withConnection { implicit c =>
      SQL"""INSERT INTO inst_obstacles (
                 codeinstallation,
                 datevalidite,
                 codeusage,
                 codetype,
                 codestatut,
                 codehauteurchute,
                 codevalidite,
                 codedispositifecoulement
                 ) VALUES (
                 ${flow.id},
                 ${flow.validityDate.map(_.toDate)},
                 ${flow.usageCode},
                 ${flow.typeCode},
                 ${flow.statusCode},
                 ${flow.fallHeightCode},
                 ${flow.validityCode},
                 ${flow.flowDeviceCode}
                 )"""
        .executeUpdate()
    }
    flow.id
  }

}
