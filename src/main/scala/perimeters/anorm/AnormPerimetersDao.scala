/*
 * Stores and reads water-catchment perimeter data in SQL tables through Anorm: parcels attached to
 * a folder's perimeter, owner groups keyed by communal account and city code, and private or
 * company owners linked to those groups. Each method borrows its own connection or transaction
 * from the injected Play database, so the class keeps no state between calls. New ids for parcels,
 * groups and owners are taken as the table maximum plus one while the table is locked in exclusive
 * mode. Owner groups are normally built in order: createOwnerGroup makes the first row, then the
 * add*OwnersToGroup methods copy that row's account and city into one extra row per linked owner.
 */
package perimeters.anorm

import anorm.SqlParser.scalar
import anorm._
import javax.inject.Inject
import org.joda.time.DateTime
import perimeters.domain.input.{CompanyOwnerInput, PerimeterParcelInput, PrivateOwnerInput, SearchParcelsInput}
import perimeters.domain.output._
import perimeters.itf.PerimetersDao
import play.api.db.Database

/**
 * The Database is an implicit constructor parameter, so each method's withConnection or
 * withTransaction block uses it directly; nothing else is held across calls.
 */
class AnormPerimetersDao @Inject()(implicit database: Database) extends PerimetersDao {

  /**
   * singleOpt gives None when no perimeter has this name in the folder, and fails rather than
   * choosing when several rows match.
   */
  override def getPerimeterId(folderId: Int, name: String): Option[Int] = database.withConnection { implicit connection =>
    SQL"select idperimetre from aep_captages_dossiers_perimetres where iddossier = $folderId and nomperimetre = $name".as(scalar[Int].singleOpt)
  }

  /**
   * Returns the row count reported by executeUpdate, not the generated parcel id, so callers that
   * need the id must look the parcel up again.
   */
  override def createParcel(perimeterParcelInput: PerimeterParcelInput, user: Option[String]): Int = database.withTransaction { implicit connection =>
    // The exclusive lock lasts until the transaction ends, so two concurrent inserts cannot both
    // read the same maximum and reuse an id; reads are still allowed while it is held.
    SQL"LOCK TABLE aep_captages_dossiers_parcelles IN EXCLUSIVE MODE".execute()
    // coalesce covers the empty table, where max is null and the first id becomes 1; otherwise a
    // maximum of 41 gives 42.
    val newId = SQL"SELECT coalesce(max(idparcelle)+1, 1) FROM aep_captages_dossiers_parcelles".as(scalar[Int].single)
    SQL"""
              INSERT INTO aep_captages_dossiers_parcelles (
                  iddossier,
                  idperimetre,
                  idparcelle,
                  parcelle,
                  section,
                  surface,
                  indemniteproprietaire,
                  indemniteexploitant,
                  datemaj,
                  loginmaj,
                  adresse,
                  subdivision,
                  classeterre,
                  idgroupe,
                  codecommune
              ) VALUES (
                  ${perimeterParcelInput.folderId},
                  ${perimeterParcelInput.perimeterId},
                  $newId,
                  ${perimeterParcelInput.parcel},
                  ${perimeterParcelInput.section},
                  ${perimeterParcelInput.area},
                  ${perimeterParcelInput.ownerIndemnity},
                  ${perimeterParcelInput.operatorIndemnity},
                  ${DateTime.now.toDate},
                  $user,
                  ${perimeterParcelInput.address},
                  ${perimeterParcelInput.subdivision},
                  ${perimeterParcelInput.classOfDirt},
                  ${perimeterParcelInput.groupId},
                  ${perimeterParcelInput.cityCode}
              )
        """.executeUpdate()
  }

  /**
   * Runs on a plain connection, not a transaction, and rewrites every listed column from the given
   * parcel, so a None field stores null; it returns the number of rows matched by the three-part
   * key (folder, perimeter, parcel), which is 0 when none exists.
   */
  override def updateParcel(perimeterParcel: PerimeterParcel, user: Option[String]): Int = database.withConnection { implicit connection =>
    SQL"""
              UPDATE aep_captages_dossiers_parcelles SET
                  parcelle = ${perimeterParcel.parcel},
                  section = ${perimeterParcel.section},
                  surface = ${perimeterParcel.area},
                  indemniteproprietaire = ${perimeterParcel.ownerIndemnity},
                  indemniteexploitant = ${perimeterParcel.operatorIndemnity},
                  datemaj = ${DateTime.now.toDate},
                  loginmaj = $user,
                  adresse = ${perimeterParcel.address},
                  subdivision = ${perimeterParcel.subdivision},
                  classeterre = ${perimeterParcel.classOfDirt},
                  idgroupe = ${perimeterParcel.groupId},
                  codecommune = ${perimeterParcel.cityCode}
              WHERE
                  iddossier = ${perimeterParcel.folderId} AND
                  idperimetre = ${perimeterParcel.perimeterId} AND
                  idparcelle = ${perimeterParcel.parcelId}
        """.executeUpdate()
  }

  // TODO TRY TO USE SQL"" STRING
  override def searchParcels(searchParcelsInput: SearchParcelsInput): Seq[PerimeterParcel] = database.withConnection { implicit connection =>
    // Filters reference named placeholders; their values are bound as parameters
    val cityFilter = searchParcelsInput.cityCode.map(_ => "ap.codecommune = {cityCode}").getOrElse("")
    // The section and parcel filters use like, so they match substrings; the parcel number is cast
    // to varchar so that like can apply to it.
    val sectionFilter = searchParcelsInput.section.map(_ => "ap.section like {section}").getOrElse("")
    // With no filter given, this string and the two above are empty and are dropped before
    // joining.
    val parcelFilter = searchParcelsInput.parcel.map(_ => "cast(ap.parcelle as varchar) like {parcel}").getOrElse("")
    // Example: city "33063" and section "AB" give "ap.codecommune = {cityCode} and ap.section like
    // {section}"; with no filters the string is empty and the query falls back to "where true",
    // returning every parcel.
    val filters = Seq(cityFilter, sectionFilter, parcelFilter).filter(s => s.nonEmpty).mkString(" and ")

    // Each parameter exists only when its filter text was built, so placeholder names and bound
    // values stay in step; section "AB" is bound as "%AB%".
    val params: Seq[NamedParameter] = Seq(
      searchParcelsInput.cityCode.map(cc => ("cityCode" -> cc): NamedParameter),
      searchParcelsInput.section.map(s => ("section" -> s"%$s%"): NamedParameter),
      searchParcelsInput.parcel.map(p => ("parcel" -> s"%$p%"): NamedParameter)
    ).flatten

    // A parcel joined to several acts yields several rows, one for each act.
    SQL(s"""
                SELECT ap.*, acda.idhypotheque
                FROM aep_captages_dossiers_parcelles ap
                LEFT JOIN aep_captages_dossiers_actes acda ON acda.iddossier = ap.iddossier AND acda.idperimetre = ap.idperimetre AND acda.idparcelle = ap.idparcelle
                WHERE ${if (filters.isEmpty) "true" else filters};
        """).on(params: _*).as(PerimeterParcel.parser.*)
  }

  /**
   * Returns every row of the group, including the first row created without an owner and one row
   * for each linked owner.
   */
  override def getOwnerGroups(communalAccount: String, cityCode: String): Seq[OwnerGroup] = database.withConnection { implicit connection =>
    SQL"""
                select idgroupe, comptecommunal, codecommune, idproprietaire, typeproprietaire
                from aep_captages_dossiers_proprio_group
                where comptecommunal = $communalAccount and codecommune = $cityCode;
        """.as(OwnerGroup.parser.*)
  }

  /**
   * The name is compared with the upper-cased surname and first names joined with no separator, so
   * the caller must pass it in that form, e.g. "DUPONT" and "Jean" match only "DUPONTJEAN". The
   * birthdate must also match, and more than one matching row makes singleOpt fail.
   */
  override def getPrivateOwner(name: String, birthdate: DateTime): Option[PrivateOwner] = database.withConnection { implicit connection =>
    SQL"""select acdpe.idproprietaire, acdpe.codecontact, acdpe.nom, acdpe.prenoms, acdpe.commentaire, acdpe.datenaissance, acdpe.lieunaissance, acdpe.adresse, acdpe.complementadresse, acdpe.codepostal, acdpe.codecommune, acdpe.nomcommuneusuel, acdpe.typepropriete
             from aep_captages_dossiers_proprio_prives acdpe
             where upper(concat(acdpe.nom, acdpe.prenoms)) = $name and acdpe.datenaissance = ${birthdate.toDate}""".as(PrivateOwner.parser.singleOpt)
  }

  /**
   * Matches on the upper-cased company name only; the left join adds the siret from the
   * contributor table when one exists, leaving it null otherwise.
   */
  override def getCompanyOwner(name: String): Option[CompanyOwner] = database.withConnection { implicit connection =>
    SQL"""select acdpe.idproprietaire, acdpe.codeintervenant, acdpe.nom, acdpe.commentaire, acdpe.adresse, acdpe.complementadresse, acdpe.codepostal, acdpe.codecommune, acdpe.nomcommuneusuel, acdpe.typepropriete, i.siret
             from aep_captages_dossiers_proprio_ent acdpe
                 LEFT JOIN intervenants i ON i.codeintervenant = acdpe.codeintervenant
             where upper(acdpe.nom) = $name""".as(CompanyOwner.parser.singleOpt)
  }

  /**
   * Creates the group's first row with only id, account and city set, so its owner columns are
   * null; the add*OwnersToGroup methods later copy account and city from the group's rows.
   */
  override def createOwnerGroup(communalAccount: String, cityCode: String): Int = database.withTransaction { implicit connection =>
    SQL"LOCK TABLE aep_captages_dossiers_proprio_group IN EXCLUSIVE MODE".execute()
    // The max+1 query always returns one row, null only on an empty table, and coalesce turns that
    // into 1, so get does not fail here.
    val newId = SQL"SELECT coalesce(max(idgroupe)+1, 1) FROM aep_captages_dossiers_proprio_group".as(scalar[Int].singleOpt).get

    SQL"""INSERT INTO aep_captages_dossiers_proprio_group (
           idgroupe,
           comptecommunal,
           codecommune
        ) VALUES (
              $newId,
              $communalAccount,
              $cityCode
        )""".executeUpdate()

    // Returns the allocated group id, unlike createParcel, which returns a row count.
    newId
  }

  /**
   * ownerType arrives as a string and is converted with toInt, so a non-numeric value throws
   * NumberFormatException before the query runs; the add methods write 1 for private owners and 0
   * for company owners.
   */
  override def ownerAlreadyAssociatedToGroup(communalAccount: String, cityCode: String, ownerId: Int, ownerType: String): Boolean = database.withConnection { implicit connection =>
    SQL"""select exists(SELECT * FROM aep_captages_dossiers_proprio_group
                    where comptecommunal = $communalAccount
                    and codecommune = $cityCode
                    and idproprietaire = $ownerId
                    and typeproprietaire = ${ownerType.toInt})""".as(scalar[Boolean].single)
  }

  /**
   * All owners are handled in one transaction, so an error on any of them undoes the changes for
   * the whole list.
   */
  override def addPrivateOwnersToGroup(groupId: Int, privateOwners: Seq[PrivateOwnerInput]): Int = database.withTransaction { implicit connection =>
    privateOwners.foreach(privateOwnerInput => {

      // On check si le proprio existe deja
      val findedOwner = SQL"select * from aep_captages_dossiers_proprio_prives where codecontact = ${privateOwnerInput.contactCode}".as(PrivateOwner.parser.singleOpt)
      // An existing owner is found by contact code alone; on a hit its columns are overwritten
      // from the input while its id and contact code are kept.
      if (findedOwner.isDefined) {

        // On met a jour le proprietaire si necessaire
        SQL"""
                      UPDATE aep_captages_dossiers_proprio_prives SET
                        codecontact = ${findedOwner.get.contactCode},
                        nom = ${privateOwnerInput.name},
                        prenoms = ${privateOwnerInput.firstname},
                        commentaire = ${privateOwnerInput.comment},
                        datenaissance = ${privateOwnerInput.dateOfBirth.map(dob => dob.toDate)},
                        lieunaissance = ${privateOwnerInput.placeOfBirth},
                        adresse = ${privateOwnerInput.address},
                        complementadresse = ${privateOwnerInput.additionalAddress},
                        codepostal = ${privateOwnerInput.postalCode},
                        codecommune = ${privateOwnerInput.cityCode},
                        nomcommuneusuel = ${privateOwnerInput.usualCityName},
                        typepropriete = ${privateOwnerInput.propertyType}
                      WHERE idproprietaire = ${findedOwner.get.id}
                """.executeUpdate()

        // Reads the group's rows again after the update, both to check for an existing link and to
        // copy the account and city into a new link row.
        val ownerGroups = SQL"SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = ${groupId}".as(OwnerGroup.parser.*)

        // Type 1 marks a private owner, so a company owner with the same numeric id does not count
        // as already linked.
        if (ownerGroups.exists(og => og.ownerId.contains(findedOwner.get.id) && og.ownerType.contains(1))) {
          // On ne linke pas le proprietaire au groupe car deja fait
        } else {

          // head needs at least one row for groupId, normally the one from createOwnerGroup; with
          // none it throws and the whole transaction rolls back.
          val ownerGroup = ownerGroups.head

          // On link le proprietaire au groupe
          SQL"""
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               ${ownerGroup.groupId},
                               ${ownerGroup.communalAccount},
                               ${ownerGroup.cityCode},
                               ${findedOwner.get.id},
                               1
                         );
                    """.executeUpdate()
        }
      } else {
        // Locking again inside the loop is allowed because the transaction already holding the
        // lock can take it again; it stays held until commit, so later new owners in the list keep
        // counting up from the same maximum.
        SQL"LOCK TABLE aep_captages_dossiers_proprio_prives IN EXCLUSIVE MODE".execute()
        // Example: ids 1 to 7 exist, so the new private owner gets 8; an empty table gives 1.
        val newId = SQL"SELECT coalesce(max(idproprietaire)+1, 1) FROM aep_captages_dossiers_proprio_prives".as(scalar[Int].singleOpt).get

        // On creer le proprio
        SQL"""
                    INSERT INTO aep_captages_dossiers_proprio_prives (
                        idproprietaire,
                        codecontact,
                        nom,
                        prenoms,
                        commentaire,
                        datenaissance,
                        lieunaissance,
                        adresse,
                        complementadresse,
                        codepostal,
                        codecommune,
                        nomcommuneusuel,
                        typepropriete
                    ) VALUES (
                        $newId,
                        ${privateOwnerInput.contactCode},
                        ${privateOwnerInput.name},
                        ${privateOwnerInput.firstname},
                        ${privateOwnerInput.comment},
                        ${privateOwnerInput.dateOfBirth.map(dob => dob.toDate)},
                        ${privateOwnerInput.placeOfBirth},
                        ${privateOwnerInput.address},
                        ${privateOwnerInput.additionalAddress},
                        ${privateOwnerInput.postalCode},
                        ${privateOwnerInput.cityCode},
                        ${privateOwnerInput.usualCityName},
                        ${privateOwnerInput.propertyType}
                    )
                """.executeUpdate()

        //  On check si on doit link le groupe au proprio
        val ownerGroups = SQL"SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = ${groupId}".as(OwnerGroup.parser.*)

        // The id was allocated just now, so this only skips the insert when a group row already
        // names that id as a private owner.
        if (ownerGroups.exists(og => og.ownerId.contains(newId) && og.ownerType.contains(1))) {
          // On ne linke pas le proprietaire au groupe car deja fait
        } else {

          // As in the update branch, this needs at least one existing row for the group and fails
          // the transaction without one.
          val ownerGroup = ownerGroups.head

          // On link le proprietaire au groupe
          SQL"""
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               ${ownerGroup.groupId},
                               ${ownerGroup.communalAccount},
                               ${ownerGroup.cityCode},
                               $newId,
                               1
                         );
                    """.executeUpdate()
        }
      }
    })
    // Returns the size of the input list, counting owners whose link was skipped as already
    // present.
    privateOwners.length
  }

  /**
   * Unlike the private-owner method, existence is decided by whether the input carries an id, not
   * by a database lookup, and the update also rewrites the contributor code.
   */
  override def addCompanyOwnersToGroup(groupId: Int, companyOwners: Seq[CompanyOwnerInput]): Int = database.withTransaction { implicit connection =>
    companyOwners.foreach(companyOwnerInput => {

      // On check si le proprio existe deja
      if (companyOwnerInput.id.isDefined) {
        // On met a jour le proprietaire si necessaire
        SQL"""
                      UPDATE aep_captages_dossiers_proprio_ent SET
                        codeintervenant = ${companyOwnerInput.contributorCode},
                        nom = ${companyOwnerInput.name},
                        commentaire = ${companyOwnerInput.comment},
                        adresse = ${companyOwnerInput.address},
                        complementadresse = ${companyOwnerInput.additionalAddress},
                        codepostal = ${companyOwnerInput.postalCode},
                        codecommune = ${companyOwnerInput.cityCode},
                        nomcommuneusuel = ${companyOwnerInput.usualCityName},
                        typepropriete = ${companyOwnerInput.propertyType}
                      WHERE idproprietaire = ${companyOwnerInput.id.get}
                """.executeUpdate()

        // Rows of the group are reread after the update so that the link check sees the current
        // state.
        val ownerGroups = SQL"SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = ${groupId}".as(OwnerGroup.parser.*)

        // Type 0 marks a company owner; a private owner with the same id is not treated as a
        // match.
        if (ownerGroups.exists(og => og.ownerId.contains(companyOwnerInput.id.get) && og.ownerType.contains(0))) {
          // On ne linke pas le proprietaire au groupe car deja fait
        } else {

          // Copies account and city from the group's first returned row, which must exist or the
          // transaction rolls back.
          val ownerGroup = ownerGroups.head

          // On link le proprietaire au groupe
          SQL"""
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               ${ownerGroup.groupId},
                               ${ownerGroup.communalAccount},
                               ${ownerGroup.cityCode},
                               ${companyOwnerInput.id.get},
                               0
                         );
                    """.executeUpdate()
        }
      } else {
        // The lock on the company-owner table is separate from the private-owner one and is held
        // until this transaction commits.
        SQL"LOCK TABLE aep_captages_dossiers_proprio_ent IN EXCLUSIVE MODE".execute()
        // Example: if the highest company owner id is 12, the new company gets 13; an empty table
        // gives 1.
        val newId = SQL"SELECT coalesce(max(idproprietaire)+1, 1) FROM aep_captages_dossiers_proprio_ent".as(scalar[Int].singleOpt).get

        // On creer le proprio
        SQL"""
                    INSERT INTO aep_captages_dossiers_proprio_ent (
                        idproprietaire,
                        codeintervenant,
                        nom,
                        commentaire,
                        adresse,
                        complementadresse,
                        codepostal,
                        codecommune,
                        nomcommuneusuel,
                        typepropriete
                    ) VALUES (
                        $newId,
                        ${companyOwnerInput.contributorCode},
                        ${companyOwnerInput.name},
                        ${companyOwnerInput.comment},
                        ${companyOwnerInput.address},
                        ${companyOwnerInput.additionalAddress},
                        ${companyOwnerInput.postalCode},
                        ${companyOwnerInput.cityCode},
                        ${companyOwnerInput.usualCityName},
                        ${companyOwnerInput.propertyType}
                    )
                """.executeUpdate()

        //  On check si on doit link le groupe au proprio
        val ownerGroups = SQL"SELECT * FROM aep_captages_dossiers_proprio_group where idgroupe = ${groupId}".as(OwnerGroup.parser.*)

        // A freshly allocated id is linked unless a company-type group row already names it.
        if (ownerGroups.exists(og => og.ownerId.contains(newId) && og.ownerType.contains(0))) {
          // On ne linke pas le proprietaire au groupe car deja fait
        } else {

          // head throws when groupId has no rows, which cancels every owner handled earlier in the
          // same call.
          val ownerGroup = ownerGroups.head

          // On link le proprietaire au groupe
          SQL"""
                         INSERT INTO aep_captages_dossiers_proprio_group (
                            idgroupe,
                            comptecommunal,
                            codecommune,
                            idproprietaire,
                            typeproprietaire
                         ) VALUES (
                               ${ownerGroup.groupId},
                               ${ownerGroup.communalAccount},
                               ${ownerGroup.cityCode},
                               $newId,
                               0
                         );
                    """.executeUpdate()
        }
      }
    })
    // Returns how many inputs were processed, not how many rows were inserted or updated.
    companyOwners.length
  }

}
