/*
 * Runs a queued perimeter-import job by reading its parameters, finding the ImportPerimetresTemp
 * spreadsheet in the upload folder (after any unzip), checking every non-blank row, and then
 * either logging row errors or writing parcels, owner groups and owners through the DAOs. Control
 * goes from execute(routingKey, message) to execute(message), which does all steps in one pass.
 * Nothing is written unless every row passes the checks. Owners are split into private persons
 * (name starts with a title) and companies; each is looked up in the perimeter store, then in the
 * referential contacts or contributors, and is created there if absent. All outcomes are reported
 * through JobLogUtil under the job execution id, ending with a JSON summary of six counters.
 */
package perimeters.controllers

import java.io.File

import api.Model
import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import fr.aquasys.daeau.referentials.contact.ContactDao
import fr.aquasys.daeau.referentials.contact.input.ContactInput
import fr.aquasys.daeau.referentials.contributor.domain.ContributorInput
import fr.aquasys.daeau.referentials.contributor.itf.ContributorsDao
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import fr.aquasys.utils.readFileUtil.{ExcelToCSVUtil, ReadFileParams}
import fr.aquasys.utils.{JobLogUtil, JobUtil}
import javax.inject.{Inject, Singleton}
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat
import perimeters.domain.input._
import perimeters.domain.output.PerimeterParcel
import perimeters.itf.PerimetersDao
import perimeters.model.{ErrorImport, ImportParameters, ValidateImport}
import play.api.libs.json.{JsValue, Json}
import util.ZipUtil
import scala.util.Try

/**
 * Message consumer for perimeter imports; its dependencies are injected as implicits. The instance
 * keeps no state between messages, because all counters and values live inside execute.
 */
@Singleton
class PerimetersController @Inject()(implicit LogUtil: LogUtil, JobLogUtil: JobLogUtil,
                                     excelToCSVUtil: ExcelToCSVUtil, perimetersDao: PerimetersDao,
                                     contactDao: ContactDao, contributorsDao: ContributorsDao) extends Model {

  /**
   * The routing key this consumer is bound to; execute(routingKey, message) checks for the same
   * constant.
   */
  override def getRoutingKey(): String = IntegrationEngineRouting.INTEGRATION_PERIMETERS_IMPORT

  /**
   * Reports any exception thrown while handling a job as an ERROR entry on that job execution,
   * with the exception message as text.
   */
  override def handleError(e: Exception, jobExecutionId: Long): Unit = {
    JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
  }

  /**
   * Dispatch by routing key: only the perimeter-import key reaches the import; any other key is
   * just logged at info level and dropped.
   */
  override def execute(routingKey: String, message: JsValue): Unit = {
    routingKey match {
      case IntegrationEngineRouting.INTEGRATION_PERIMETERS_IMPORT => execute(message)
      case other: String => LogUtil.info(s"Bad routing key => $other")
    }
  }

  /**
   * Does the whole import. If the message is not valid JobParameters, only ErrorUtil.jsonError is
   * called, because no job id exists to log under. Otherwise every later outcome (bad folder, no
   * file, row errors, success) is written to the job log instead of being thrown.
   */
  def execute(message: JsValue): Unit = {
    message.validate[JobParameters].fold(
      _ => ErrorUtil.jsonError("Can't read job parameters input for import perimeters", 400),
      jobParameters => {
        val jobExecutionId = jobParameters.jobExecutionId
        // ImportParameters read from the job; later code uses only the folderId of the first
        // element, and an empty result leads to "No parameters found." once validation passes.
        val parameters = JobUtil.getParameters[ImportParameters](jobParameters, jobExecutionId)
        JobLogUtil.log(jobExecutionId, JobState.INFO, "Start of perimeter import processing...", "")

        // get différant files in folder and unzip if necessary
        val peritecFileExt = Seq("xlsx", "xls")

        // Base name the uploaded spreadsheet must have, with an xlsx or xls extension.
        val peritecFileName = "ImportPerimetresTemp"
        // An unset UPLOAD_DIRECTORY gives an empty base, which also turns off the containment
        // check below.
        val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
        // Plain string join with no separator added, so the job path must bring its own leading
        // slash; e.g. base "/data" and path "/job1" give "/data/job1".
        val directory = baseDir + jobParameters.path.getOrElse("")
        // Both paths are made canonical, so ".." parts and links are resolved before the prefix
        // test; a path such as "/../etc" resolves outside the base and is refused.
        val directoryInBase = baseDir.isEmpty ||
          new File(directory).getCanonicalFile.toPath.startsWith(new File(baseDir).getCanonicalFile.toPath)
        // list of the files in the folder, if zip : unzip
        if (!directoryInBase) {
          // A folder outside the base stops the job here; no file is unzipped or read.
          JobLogUtil.log(jobExecutionId, JobState.ERROR, "Invalid import folder path", "")
        } else if(ZipUtil.unzipFiles(directory)(JobLogUtil, jobExecutionId)) {
          // Takes the first entry, in the order listFiles returns, whose text before the first dot
          // is the base name and whose text after it is xlsx or xls. "ImportPerimetresTemp.xlsx"
          // matches, but "ImportPerimetresTemp.v2.xlsx" does not, because its second part is "v2".
          val peritecFile: Option[File] = new File(directory).listFiles.toSeq.
            find(f => {
              val splitedName = f.getName.split('.')
              splitedName(0) == peritecFileName && peritecFileExt.contains(splitedName(1))
            })

          if (peritecFile.isDefined) {
            // Later log entries carry the file name as their last argument so they are attached to
            // it.
            JobLogUtil.log(jobExecutionId, JobState.INFO, "Perimeter import file found", "", peritecFile.get.getName)

            // The column indexes in the file
            val perimeterNameIndex = 0
            // Column positions start at zero; indexes 1 and 13 to 18 are never read by this code.
            val cityNameIndex = 2
            val addressIndex = 3
            val namedPlaceIndex = 4
            val locationCodeIndex = 5
            val sectionIndex = 6
            val parcelIndex = 7
            val areaIndex = 8
            val ownerNameIndex = 9
            val ownerAddressIndex = 10
            val ownerPostalCodeIndex = 11
            val ownerDateOfBirthIndex = 12
            // Optional owner-group account column; when it holds a value, the birth-date check and
            // all owner handling apply to that row.
            val ownerGroupCommunalAccountIndex = 19

            // Columns that must be non-empty on every row. City name, address, named place and the
            // group account are not required.
            val allColumnsToCheck = Seq(perimeterNameIndex, locationCodeIndex, sectionIndex, parcelIndex,
              areaIndex, ownerNameIndex, ownerAddressIndex, ownerPostalCodeIndex, ownerDateOfBirthIndex)
            // Status codes stored in ErrorImport: 0 for a warning and 1 for an error. Either kind
            // still blocks the whole import.
            val importStatusWarning = 0
            val importStatusError = 1

            // Getting the lines
            val lines = excelToCSVUtil.readFile(directory + "/" + peritecFile.get.getName,
              ReadFileParams(Some(28), Some("dd/MM/YYYY HH:mm")), "", Some(jobExecutionId))
              .filter(line => line.map(_.stringValue).exists(column => column.isDefined && column.nonEmpty))

            // At this point `lines` holds only rows in which at least one cell has a string value;
            // rows whose cells all give None were dropped by the filter above.
            JobLogUtil.log(jobExecutionId, JobState.INFO,
              "Checking the file...", "", peritecFile.get.getName)

            // Indexes count from zero over the kept rows only, so the row number reported later
            // (index + 1) is a position among non-blank rows.
            val zippedLines = lines.zipWithIndex

            // Collects every invalid row, despite its name. A row is invalid when a required
            // column is empty, when its perimeter name is not found in the first parameter's
            // folder, or when it has a group account and its birth date does not parse as
            // "dd/MM/yy HH:mm". For example "05/03/61 00:00" passes and "1961-03-05" fails.
            val emptyLines = zippedLines
              .filter {
                case(line, _) =>
                  // For each line in the file
                  val columns = line.map(_.stringValue)
                  val zippedColumns = columns.zipWithIndex
                  // true when a required column is empty
                  val emptyColumn = zippedColumns
                    .exists(tuple => allColumnsToCheck.contains(tuple._2) && tuple._1.getOrElse("").isEmpty)
                  // The perimeter lookup runs only when all required columns are filled, which
                  // saves a DAO call on rows that are already invalid. Some(true) means the name
                  // is unknown. With no parameters the result is Some(false), so the row is not
                  // flagged here.
                  val badPerimeter = if(!emptyColumn) {
                    val perimeterName = if(columns(perimeterNameIndex).getOrElse("").nonEmpty)
                      Some(columns(perimeterNameIndex).get) else None
                    val perimeterId = if(perimeterName.isDefined && parameters.nonEmpty)
                      perimetersDao.getPerimeterId(parameters(0).folderId, perimeterName.get) else None
                    Some(perimeterName.isDefined && parameters.nonEmpty && perimeterId.isEmpty)
                  } else {
                    None
                  }
              // lift lets short rows with no column 19 count as having no account, instead of
              // failing on the index. The date `.get` is reached only when the required-column
              // check has passed, so the date cell is known to be filled.
              emptyColumn || badPerimeter.getOrElse(false) ||
                (columns.lift(ownerGroupCommunalAccountIndex).flatten.isDefined &&
                  Try(DateTime.parse(columns(ownerDateOfBirthIndex).get, DateTimeFormat.forPattern("dd/MM/yy HH:mm"))).isFailure)
            }

            // If there are errors, we log them
            if (emptyLines.nonEmpty) {
              // Reports the number of rejected rows before each one is detailed.
              JobLogUtil.log(jobExecutionId, JobState.INFO,
                String.format("The file contains %s error :", emptyLines.length: Integer), "", peritecFile.get.getName)

              // For each invalid row, one message is chosen in priority order. A missing name
              // comes first, then an unknown perimeter, then a missing location code, then a
              // missing parcel, which is the only warning. Anything else gets the generic message,
              // including rows that fail only on the date or on area or owner columns. For
              // example, a row with name, location code and parcel but an empty area gets "Un
              // élément n'est pas renseigné.".
              emptyLines
                .foreach { case(line, index) =>
                  val columns = line.map(_.stringValue)

                  val perimeterName = if(columns(perimeterNameIndex).getOrElse("").nonEmpty)
                    Some(columns(perimeterNameIndex).get) else None
                  val city = if(columns(locationCodeIndex).getOrElse("").nonEmpty)
                    // The city code is the location code's text before its first space; e.g. "001
                    // NORTH" gives "001".
                    Some(columns(locationCodeIndex).get.split(" ")(0)) else None
                  val parcel = if (columns(parcelIndex).getOrElse("").nonEmpty)
                    Some(columns(parcelIndex).get) else None
                  // The same perimeter lookup as in validation; it is repeated because the filter
                  // kept only the rows, not the lookup results.
                  val perimeterId = if(perimeterName.isDefined && parameters.nonEmpty)
                    perimetersDao.getPerimeterId(parameters(0).folderId, perimeterName.get) else None

                  val importErrorMessage = perimeterName match {
                    case None => (importStatusError, "Le périmètre n'est pas renseigné.")
                    case name if name.isDefined && perimeterId.isEmpty =>
                      (importStatusError, "Le périmètre renseigné n'existe pas.")
                    case _ => city match {
                      case None => (importStatusError, "La commune n'est pas renseignée.")
                      case _ => parcel match {
                        case None => (importStatusWarning,
                          "La parcelle n'est pas renseignée. La ligne ne sera pas importée.")
                        case _ => (importStatusError, "Un élément n'est pas renseigné.")
                      }
                    }
                  }

                  // The row number is index + 1, counted over the kept rows as noted above.
                  val importError = new ErrorImport(importErrorMessage._1, index + 1, perimeterName, city, parcel,
                    importErrorMessage._2)
                  // Each row error is logged as its JSON text, so a reader can parse the fields
                  // back out.
                  JobLogUtil.log(jobExecutionId, JobState.ERROR, Json.toJson(importError).toString(), "",
                    peritecFile.get.getName)
                }
              // The rejection ends the job; no parcel, group or owner has been written at this
              // point.
              JobLogUtil.log(jobExecutionId, JobState.ERROR,
                "The file has not been imported. The above errors must be corrected.", "", peritecFile.get.getName)

              // If not, we begin the import proper.
            } else {
              // Reached only when every row passed validation, which is what makes the `.get`
              // calls on required columns below hold.
              JobLogUtil.log(jobExecutionId, JobState.INFO,
                "File Ok! Starting Import Perimeters...", "", peritecFile.get.getName)

              // One timestamp is taken for the run, and every created or updated parcel is stamped
              // with it.
              val startDate = DateTime.now

              // Without parameters there is no folder to import into, so nothing is written and
              // only an error is logged.
              if (parameters.nonEmpty) {
                val folderId = parameters(0).folderId
                // variables for the validate import message
                var newParcels = 0
                // Each counter adds up the integer results of the DAO calls in its branch, not the
                // number of rows; all six go into the final ValidateImport.
                var updatedParcels = 0
                var newOwnersGroups = 0
                var updatedOwnersGroups = 0
                var newOwners = 0
                var updatedOwners = 0

                // Works through the rows one at a time. Each row does its own lookups and writes,
                // so a row sees groups and owners created by earlier rows of the same file.
                zippedLines.foreach {
                  case(line, _) =>
                    val columns = line.map(_.stringValue)

                    val perimeterName = columns(perimeterNameIndex).get
                    val cityName = columns(cityNameIndex)
                    val address = columns(addressIndex)
                    val namedPlace = columns(namedPlaceIndex)
                    val locationCode = columns(locationCodeIndex).get
                    val cityCode = locationCode.split(" ")(0)
                    val section = columns(sectionIndex).get
                    val parcel = columns(parcelIndex).get
                    val area = columns(areaIndex).get

                    // Combines address and named place. If both are present and equal, one copy is
                    // kept. If both are present and differ, the result is "named place (address)",
                    // e.g. "LES PRES" and "2 RUE X" give "LES PRES (2 RUE X)". If only one is
                    // present, that one is used, and if neither is present the result is None.
                    val parcelAddress = if(address.isDefined && namedPlace.isDefined) {
                      if(address.equals(namedPlace)) {
                        address
                      } else {
                        Some(namedPlace.get + " (" + address.get + ")")
                      }
                    } else if(address.isDefined) {
                      address
                    } else if(namedPlace.isDefined) {
                      namedPlace
                    } else {
                      None
                    }

                    // The name is uppercased so that the title test and the comparisons with
                    // stored owners do not depend on case in the file.
                    val ownerName = columns(ownerNameIndex).get.toUpperCase
                    val ownerAddress = columns(ownerAddressIndex).get
                    val ownerPostalCode = columns(ownerPostalCodeIndex).get
                    val ownerDateOfBirth = columns(ownerDateOfBirthIndex).get
                    val ownerGroupCommunalAccount = columns(ownerGroupCommunalAccountIndex)

                    // Looked up again per row; a row whose perimeter is not found falls to the
                    // else branch, which logs and skips it while the other rows go on.
                    val perimeterId = perimetersDao.getPerimeterId(parameters(0).folderId, perimeterName)
                    if (perimeterId.isDefined) {
                      // Check if the parcel already exists. The search also matches parts of a
                      // section or number, so the parcel of this folder and perimeter with exactly
                      // this section and number is kept.
                      val searchParcelsInput = SearchParcelsInput(Some(cityCode), Some(section), Some(parcel))
                      val findedParcels = perimetersDao.searchParcels(searchParcelsInput).find(p => p.folderId == folderId &&
                        p.perimeterId == perimeterId.get && p.section.contains(section) && p.parcel.contains(parcel))
                      // The group is keyed by account and city code. The first group found is
                      // reused; otherwise one is created and counted as new. A row without an
                      // account gets no group.
                      val ownerGroupId = if (ownerGroupCommunalAccount.isDefined) {
                        // Check if the owner group already exists
                        val ownersGroups = perimetersDao.getOwnerGroups(ownerGroupCommunalAccount.get, cityCode)
                        if (ownersGroups.nonEmpty) {
                          Some(ownersGroups(0).groupId)
                        } else {
                          // create the ownerGroup if it doesn't exist
                          newOwnersGroups += 1
                          Some(perimetersDao.createOwnerGroup(ownerGroupCommunalAccount.get, cityCode))
                        }
                      } else {
                        None
                      }

                      // An existing parcel is matched on folder, perimeter, city code, section and
                      // parcel number and updated under its parcelId. Otherwise a new one is
                      // created. Each DAO result is added to its counter.
                      if (findedParcels.isDefined) {
                        // update the parcel properties
                        val parcelInput = new PerimeterParcel(
                          folderId,
                          perimeterId.get,
                          findedParcels.get.parcelId,
                          Some(parcel),
                          Some(section),
                          area.toFloatOption,
                          None,
                          None,
                          Some(startDate),
                          jobParameters.user,
                          None,
                          None,
                          ownerGroupId,
                          Some(cityCode),
                          parcelAddress,
                          None
                        )
                        // Updates under the parcelId of the matched parcel, so a re-import
                        // rewrites that parcel instead of duplicating it.
                        updatedParcels += perimetersDao.updateParcel(parcelInput, jobParameters.user)
                      } else {
                        // create the parcel with properties
                        val parcelInput = new PerimeterParcelInput(
                          folderId,
                          perimeterId.get,
                          Some(parcel),
                          Some(section),
                          area.toFloatOption,
                          None,
                          None,
                          Some(startDate),
                          jobParameters.user,
                          None,
                          None,
                          ownerGroupId,
                          Some(cityCode),
                          parcelAddress,
                          None
                        )
                        // No exact match was found in this folder and perimeter, so a new parcel
                        // is created; its area is None when the area text is not a valid float.
                        newParcels += perimetersDao.createParcel(parcelInput, jobParameters.user)
                      }

                      // Owners are handled only for rows that have a group account; rows without
                      // one import just the parcel.
                      if (ownerGroupCommunalAccount.isDefined) {
                        // get owner datetime
                        val dtf = DateTimeFormat.forPattern("dd/MM/yy HH:mm");
                        // This parse already succeeded in validation for rows with an account, so
                        // it is not expected to throw here.
                        val ownerDate = DateTime.parse(ownerDateOfBirth, dtf)
                        // A first word of M, M., MME, MLE or MLLE marks a private person, and that
                        // word is dropped; e.g. "MME X Y" becomes "X Y". Any other name goes to
                        // the company branch.
                        if (Seq("M", "M.", "MME", "MLE", "MLLE").contains(ownerName.split(" ").head)) {
                          // owner is private ! Its name starts with a title, dropped below
                          val formattedOwnerName = ownerName.split(" ").drop(1).mkString(" ")
                          // check if private owner already exists in DB
                          val findedPrivateOwner = perimetersDao.getPrivateOwner(formattedOwnerName, ownerDate)

                          // The owner address is split around the postal code, which may also end
                          // it. The part before it becomes the street and the part after it the
                          // city, e.g. "1 RUE A 12345 VILLE B" with code "12345" gives "1 RUE A"
                          // and "VILLE B". Without that match the city part is left empty.
                          val theAdress = (ownerAddress + " ").split(" " + ownerPostalCode + " ").map(_.trim).padTo(2, "")
                          // An owner counts as changed when name, street, city, postal code or
                          // birth date differ from the file, with text compared ignoring case. A
                          // stored owner with no birth date is compared against the current time,
                          // so it counts as changed.
                          if (findedPrivateOwner.isDefined) {
                            val updateOwner = !findedPrivateOwner.get.name.getOrElse("").equalsIgnoreCase(formattedOwnerName) ||
                              !findedPrivateOwner.get.address.getOrElse("").equalsIgnoreCase(theAdress(0)) ||
                              !findedPrivateOwner.get.usualCityName.getOrElse("").equalsIgnoreCase(theAdress(1)) ||
                              !findedPrivateOwner.get.postalCode.getOrElse("").equalsIgnoreCase(ownerPostalCode) ||
                              !findedPrivateOwner.get.dateOfBirth.getOrElse(DateTime.now()).equals(ownerDate)

                            // add Owner To group
                            val privatesOwners = List(PrivateOwnerInput(
                              Some(findedPrivateOwner.get.id),
                              findedPrivateOwner.get.contactCode,
                              Some(formattedOwnerName),
                              findedPrivateOwner.get.firstname,
                              findedPrivateOwner.get.comment,
                              Some(ownerDate),
                              findedPrivateOwner.get.placeOfBirth,
                              Some(theAdress(0)),
                              findedPrivateOwner.get.additionalAddress,
                              Some(ownerPostalCode),
                              findedPrivateOwner.get.cityCode,
                              Some(theAdress(1)),
                              findedPrivateOwner.get.propertyType
                              ))
                            // Membership is checked before the add so the group counter grows only
                            // for owners newly linked. The "1" flag is used here and "0" in the
                            // company branch.
                            val alreadyInGroup = perimetersDao
                              .ownerAlreadyAssociatedToGroup(ownerGroupCommunalAccount.get, cityCode, findedPrivateOwner.get.id, "1")
                            // The existing owner id is passed along with the file's name, address
                            // and date. Fields absent from the file keep their stored values.
                            val result = perimetersDao.addPrivateOwnersToGroup(ownerGroupId.get, privatesOwners)
                            // If the owner's data changed, we increment the counts for the message
                            if(updateOwner) {
                              updatedOwners += result
                            }
                            if(!alreadyInGroup) {
                              updatedOwnersGroups += result
                            }
                          } else {
                            // get or create physical contact in referentials
                            val findedContact = contactDao.getByName(formattedOwnerName)
                            // A contact with the same name exists in the referentials. The first
                            // one found is linked, and its extra fields are copied; the owner
                            // counts as new and as a group update.
                            if (findedContact.nonEmpty) {
                              val contact = findedContact(0)
                              val privatesOwners = List(PrivateOwnerInput(
                                None,
                                Some(contact.id),
                                Some(formattedOwnerName),
                                None,
                                contact.comment,
                                Some(ownerDate),
                                contact.placeOfBirth,
                                Some(theAdress(0)),
                                contact.additionalAddress,
                                Some(ownerPostalCode),
                                contact.cityCode,
                                Some(theAdress(1)),
                                None
                              ))
                              // ajout du propriétaire au groupe
                              val result = perimetersDao.addPrivateOwnersToGroup(ownerGroupId.get, privatesOwners)
                              newOwners += result
                              updatedOwnersGroups += result
                            } else {
                              // creation du contact physique dans referentiels
                              val contact = ContactInput(
                                Some(formattedOwnerName),
                                None,
                                Some(theAdress(0)),
                                Some(ownerPostalCode),
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                Some(ownerDate),
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                Some(theAdress(1))
                              )

                              // Only the second element of the create result, the contact code, is
                              // kept, and it links the new private owner to the new contact.
                              val (_, contactCode) = contactDao.create(contact: ContactInput)
                              //ajout propritaire physique au groupe
                              val privatesOwners = List(PrivateOwnerInput(
                                None,
                                Some(contactCode),
                                Some(formattedOwnerName),
                                None,
                                None,
                                Some(ownerDate),
                                None,
                                Some(theAdress(0)),
                                None,
                                Some(ownerPostalCode),
                                None,
                                Some(theAdress(1)),
                                None
                              ))
                              // A created contact gives both a new owner and a new group link, so
                              // both counters grow by the same result.
                              val result = perimetersDao.addPrivateOwnersToGroup(ownerGroupId.get, privatesOwners)
                              newOwners += result
                              updatedOwnersGroups += result
                            }
                          }
                        } else {
                          // remove '+' char
                          val formattedOwnerName = if (ownerName.startsWith("+")) {
                            // Drops the whole first word when the name starts with '+'; e.g. "+
                            // SOCIETE X" gives "SOCIETE X", while "+SOCIETE X" gives just "X".
                            ownerName.split(" ").drop(1).mkString(" ")
                          } else {
                            ownerName
                          }
                          // check if company owner already exists in BD
                          val findedCompanyOwner = perimetersDao.getCompanyOwner(formattedOwnerName)

                          // The same street/city split around the postal code as for private
                          // owners.
                          val theAdress = (ownerAddress + " ").split(" " + ownerPostalCode + " ").map(_.trim).padTo(2, "")

                          // compare the existing company owner with the file data
                          val updateOwner = findedCompanyOwner.isDefined && (
                            !findedCompanyOwner.get.name.getOrElse("").equalsIgnoreCase(formattedOwnerName) ||
                            !findedCompanyOwner.get.address.getOrElse("").equalsIgnoreCase(theAdress(0)) ||
                            !findedCompanyOwner.get.usualCityName.getOrElse("").equalsIgnoreCase(theAdress(1)) ||
                            !findedCompanyOwner.get.postalCode.getOrElse("").equalsIgnoreCase(ownerPostalCode))
                          // Company owners are compared on name, street, city and postal code
                          // only, with no date. The update flag is false when no company owner
                          // exists.
                          if (findedCompanyOwner.isDefined) {
                            // ajout proprietaire morale au groupe
                            val companiesOwners = List(CompanyOwnerInput(
                              Some(findedCompanyOwner.get.id),
                              findedCompanyOwner.get.contributorCode,
                              Some(formattedOwnerName),
                              findedCompanyOwner.get.comment,
                              Some(theAdress(0)),
                              findedCompanyOwner.get.additionalAddress,
                              Some(ownerPostalCode),
                              findedCompanyOwner.get.cityCode,
                              Some(theAdress(1)),
                              findedCompanyOwner.get.propertyType
                              ))
                            // The "0" flag marks the company form of the membership check; as in
                            // the private branch, it runs before the add.
                            val alreadyInGroup = perimetersDao
                              .ownerAlreadyAssociatedToGroup(ownerGroupCommunalAccount.get, cityCode, findedCompanyOwner.get.id, "0")
                            // The existing company owner is linked again with the file's name and
                            // address; the stored contributor code and extra fields are kept.
                            val result = perimetersDao.addCompanyOwnersToGroup(ownerGroupId.get, companiesOwners)
                            if(updateOwner) {
                              updatedOwners += result
                            }
                            if(!alreadyInGroup) {
                              updatedOwnersGroups += result
                            }
                          } else {
                            // get or create moral contact in referentials
                            val findedContributorId = contributorsDao.getByNom(formattedOwnerName)
                            // Two steps: find a contributor id by name, then load the full
                            // contributor by that id as a string. Either step returning nothing
                            // leads to creating a contributor.
                            val findedContributor = findedContributorId.flatMap(id => contributorsDao.get(id.toString))

                            // A contributor exists, so only a company owner is created and linked
                            // to it. Its complement and city code are copied from the contributor.
                            if (findedContributor.isDefined) {
                              val contributor = findedContributor.get

                              // ajout propritaire moral au groupe
                              val companiesOwners = List(CompanyOwnerInput(
                                None,
                                Some(contributor.id),
                                Some(formattedOwnerName),
                                contributor.comments,
                                Some(theAdress(0)),
                                contributor.addressComplement,
                                Some(ownerPostalCode),
                                contributor.cityCode,
                                Some(theAdress(1)),
                                None
                              ))
                              val result = perimetersDao.addCompanyOwnersToGroup(ownerGroupId.get, companiesOwners)
                              newOwners += result
                              updatedOwnersGroups += result
                            } else {
                              // creation du contributor moral dans referentiels
                              val contributor = ContributorInput(
                                Some(formattedOwnerName),
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                Some(theAdress(0)),
                                None,
                                None,
                                Some(theAdress(1)),
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                Some(ownerPostalCode),
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None,
                                None
                              )
                              // The new contributor's id is taken from the insert result and
                              // converted to Int to link the company owner.
                              val contributorId = contributorsDao.insert(contributor, jobParameters.user)
                              val companiesOwners = List(CompanyOwnerInput(
                                None,
                                Some(contributorId.get.toInt),
                                Some(formattedOwnerName),
                                None,
                                Some(theAdress(0)),
                                None,
                                Some(ownerPostalCode),
                                None,
                                Some(theAdress(1)),
                                None
                              ))
                              // As with a new private contact, the result counts toward both new
                              // owners and group updates.
                              val result = perimetersDao.addCompanyOwnersToGroup(ownerGroupId.get, companiesOwners)
                              newOwners += result
                              updatedOwnersGroups += result
                            }
                          }
                        }

                      }
                    } else {
                      // A missing perimeter skips only this row; the run still ends with the
                      // success entries below.
                      JobLogUtil.log(jobExecutionId, JobState.ERROR, "No perimeter found with the name : " + perimeterName, "")
                    }
                }

                // The six counters are logged as one JSON success entry before the closing
                // message.
                val importValidate = new ValidateImport(newParcels, updatedParcels, newOwnersGroups, updatedOwnersGroups,
                  newOwners, updatedOwners)
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, Json.toJson(importValidate).toString(), "", peritecFile.get.getName)
                // Logged once the loop ends, even if some rows were skipped because their
                // perimeter was not found.
                JobLogUtil.log(jobExecutionId, JobState.SUCCESS, "Perimeters successfully imported", "", peritecFile.get.getName)
              } else {
                // Validation passed but there is no folder to import into, so the job ends with
                // this error.
                JobLogUtil.log(jobExecutionId, JobState.ERROR, "No parameters found.", "", peritecFile.get.getName)
              }
            }
          } else {
            // Logged when the folder holds no file that matches the base name and extension rule.
            JobLogUtil.log(jobExecutionId, JobState.ERROR, "No perimeter import file found", "")
          }
        }
      }
    )
  }
}
