/*
 * Declares data access for perimeter parcels, owners and owner groups, and Guice binds it to
 * AnormPerimetersDao wherever no other binding is given. Single lookups return Option and
 * multi-row queries return an immutable Seq. Create, update and add methods return an Int.
 */
package perimeters.itf

import com.google.inject.ImplementedBy
import org.joda.time.DateTime
import perimeters.anorm.AnormPerimetersDao
import perimeters.domain.input
import perimeters.domain.output._

import scala.collection.immutable.Seq

@ImplementedBy(classOf[AnormPerimetersDao])
trait PerimetersDao {
  def getPerimeterId(folderId: Int, name: String): Option[Int]
  def createParcel(perimeterParcelInput : input.PerimeterParcelInput, user : Option[String]) : Int
  def updateParcel(perimeterParcel : PerimeterParcel, user : Option[String]) : Int
  def searchParcels(searchParcelsInput: input.SearchParcelsInput): Seq[PerimeterParcel]
  def getOwnerGroups(communalAccount: String, cityCode: String): Seq[OwnerGroup]
  def getPrivateOwner(name: String, birthdate: DateTime): Option[PrivateOwner]
  def getCompanyOwner(name: String): Option[CompanyOwner]

  def createOwnerGroup(communalAccount: String, cityCode: String): Int
  /**
   * Identifies the group by communal account and city code rather than by group id, and the
   * owner's kind by a string.
   */
  def ownerAlreadyAssociatedToGroup(communalAccount: String, cityCode: String, ownerId: Int, ownerType: String): Boolean
  def addPrivateOwnersToGroup(groupId: Int, privateOwners: Seq[input.PrivateOwnerInput]): Int
  def addCompanyOwnersToGroup(groupId: Int, companyOwners: Seq[input.CompanyOwnerInput]): Int
}
