// Stand-in for the maker's CMS service (not available): answers the RPC CMS_CREATE by storing the content in the
// same database (cms).
package stubs

import anorm.SqlParser._
import anorm._
import fr.aquasys.daeau.cms.domain.input.CmsInput
import fr.aquasys.rabbitmq.api.constant.CmsRouting
import fr.aquasys.rabbitmq.api.{RPC, RoutingStore}
import javax.inject.{Inject, Singleton}
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}

/** The reply is {insert, id}: insert 1 and the new content's id, or insert 0 for an unreadable content. */
@Singleton
class CmsService @Inject()(database: Database) extends RPC {
  override def initRPC(): (String, String, Seq[(JsValue => String, String, Option[Class[_]])]) =
    ("cms-stand-in", RoutingStore.RPC_EXCHANGE, Seq((create _, CmsRouting.CMS_CREATE, None)))

  def create(message: JsValue): String = message.asOpt[CmsInput] match {
    case None => Json.obj("insert" -> 0).toString()
    case Some(cms) =>
      val id = database.withConnection { implicit c =>
        SQL"""INSERT INTO cms (titre, idcategorie, commentaire, auteur, statut, datedebut, datemaj, loginmaj, envoimail, emails)
              VALUES (${cms.title}, ${cms.idCategory}, ${cms.comment}, ${cms.author}, ${cms.status}, ${cms.startDate.map(_.toDate)},
                      ${cms.updateDate.map(_.toDate)}, ${cms.login}, ${cms.sendEmail}, ${cms.emails.map(_.mkString(";"))})
              RETURNING id""".as(int(1).single)
      }
      Json.obj("insert" -> 1, "id" -> id).toString()
  }
}
