/*
 * Imports Lornevan LNS XML measure files for a job: a JSON message sent with the Lornevan routing
 * key is validated as job parameters, and each station's upload directory is scanned for matching
 * files. Each file is read as XML, plain or gzip, and its "voie" channels are matched by
 * discriminant to the configured handled data. Their timestamp and value pairs are scaled and
 * imported through quavoTroDao by data category. Every step logs to JobLogUtil under the job
 * execution id, and each attempted file is marked processed so later runs can skip it.
 */
package lornevan

import java.io.{File, FileInputStream}
import java.util.zip.GZIPInputStream

import api.Model
import javax.inject.Inject
import fr.aquasys.daeau.job.model.{GenericData, JobParameters, JobState}
import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting
import fr.aquasys.rabbitmq.util.LogUtil
import fr.aquasys.utils.{FileUtil, JobLogUtil, JobUtil}
import quavoTro.itf.QuavoTroDao
import quavoTro.model.ImportOptions
import org.apache.commons.io.IOUtils
import org.joda.time.DateTime
import play.api.libs.json.{JsError, JsValue}
import util.XMLUtil

import scala.util.{Failure, Success, Try}
import scala.xml.{NodeSeq, XML}

/**
 * Lornevan import commands responder
 */
class LornevanController @Inject()(LogUtil: LogUtil, quavoTroDao: QuavoTroDao,
	JobLogUtil: JobLogUtil)
	extends Model {

	/**
	 * Dispatch and execute message in json format according to their routing key
	 * @param message message in json format
	 */
	override def execute(routingKey: String, message: JsValue): Unit = {
		// Only the LNS XMS key starts an import; any other key is logged at info level and
		// ignored, without throwing.
		routingKey match {
			case IntegrationEngineRouting.INTEGRATION_LORNEVAN_LNS_XMS => executeLNSImportXML(message)
			case other: String => LogUtil.info(s"Bad routing key => $other")
		}
	}

	override def getRoutingKey(): String = IntegrationEngineRouting.LORNEVAN_TOPIC

	override def handleError(e: Exception, jobExecutionId: Long): Unit = {
		JobLogUtil.log(jobExecutionId, JobState.ERROR, e.getMessage, "")
	}

	/**
	 * The compression mode comes from filter.zipFile: None parses the file directly, "gzip"
	 * decompresses it in memory before parsing, and any other value logs an error and throws.
	 * stationCode only labels log entries, and dataCategory is not read here.
	 */
	def readFile(filter : LornevanFilter, file : File, jobExecutionId: Long, stationCode: String, dataCategory: String) : NodeSeq = {
		filter.zipFile match {
			case Some(gzip) if (gzip == "gzip")=> {
				decompressGZIPFile(file) match {
					case Success(stringResult) =>	XML.loadString(stringResult)
					case Failure(exception) => {
						LogUtil.error(exception.getMessage)
						LogUtil.error(exception.getStackTrace.mkString("\n"))
						// A gzip file of at most one byte counts as corrupt, so it gets a warning
						// and is marked processed here; larger files that fail get an error entry
						// instead. Both paths still throw, and the caller's Try turns that into
						// its own error entry.
						if (file.length() <= 1) {
							LogUtil.error("File corrupted (file size = " + file.length() + "o)")
							JobLogUtil.log(jobExecutionId, JobState.WARNING, "File corrupted (file size = " + file.length() + "o)", stationCode)
							JobLogUtil.setFileProcessed(file, jobExecutionId)
						}
						else {
							JobLogUtil.log(jobExecutionId, JobState.ERROR, "can't dezip file: " + file.getName, stationCode)
						}
						throw new Exception("can't dezip file: " + file.getName)
					}
				}
			}
			case None =>  XML.loadFile(file)
			case Some(other) => {
				JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unknown compression algorithm: " + other, stationCode)
				throw new Exception("Unknown compression algorithm: " + other)
			}
		}
	}

	def executeLNSImportXML(message: JsValue): Unit = {
		// If validation fails, the invalid branch only writes to the application log; nothing is
		// logged against the job.
		message.validate[JobParameters](JobParameters.writes).fold(
			valid = { jobParameters =>
				val jobExecutionId = jobParameters.jobExecutionId
				// Throws if the message has no user, before any station is handled.
				val user = jobParameters.user.get
				// The job path is appended to UPLOAD_DIRECTORY with no separator, so "/data" and
				// "/lns" give "/data/lns"; if the variable is unset, the path is used on its own.
				val baseDir = sys.env.getOrElse("UPLOAD_DIRECTORY", "")
				val directory = baseDir + jobParameters.path.getOrElse("")

				val filters = JobUtil.getFilters(jobParameters, jobExecutionId, JobLogUtil, new LornevanFilter())
				val parameters: Seq[LornevanParameters] = JobUtil.getParameters[LornevanParameters](jobParameters, jobExecutionId, JobLogUtil)

				for (stationParameters <- parameters) {
					// The label is the station type in brackets, then the code, or the id if there
					// is no code. For example, "[ixtedor]42".
					val stationCode = s"[${stationParameters.stationType}]${stationParameters.stationCode.getOrElse(stationParameters.stationId.toString)}"
					// Only handled data whose dataCategory equals the station type applies; if
					// none does, the station is logged as an error and skipped.
					val handledData = filters.handledData.filter(h => stationParameters.stationType == h.dataCategory)

					if (handledData.nonEmpty) {
						// Read once per station, so names marked processed during this station's
						// loop are not seen until the next station.
						val processedFiles = JobLogUtil.getProcessedFileNames(jobExecutionId)
						val dir = FileUtil.toPath(directory + "/" + stationParameters.directory.getOrElse(""))
						val filter = stationParameters.filter.getOrElse("*.xml.gz")
						// A missing directory throws out of the station loop, so stations after
						// this one are not imported.
						if (!new File(FileUtil.toPath(dir)).exists) {
							JobLogUtil.log(jobExecutionId, JobState.ERROR, "Directory not found : " + dir, stationCode)
							throw new Exception("Directory not found : " + dir)
						}
						val testFiles = new File(dir).listFiles()
						val files = testFiles.filter(f => JobUtil.fileMatchFilter(filter, f.getName))

						JobLogUtil.log(jobExecutionId, JobState.INFO, "Nb files in repository " + files.length, stationCode)
						val filesToProcess = {
							// Already-logged files are excluded only when dontProcessFilesInLogs
							// is Some(true); None or false reprocesses every matching file.
							if (filters.dontProcessFilesInLogs.contains(true)) files.filter(f => !processedFiles.contains(f.getName))
							else files
						}
						if (filesToProcess.length > 0) {

							for (f <- filesToProcess) {
								JobLogUtil.checkExecutionAbort(jobExecutionId)
								Try {
									val xmlResult = readFile(filters, f, jobExecutionId, stationCode, handledData.head.dataCategory)
									// The descendant search finds voie elements at any depth under
									// any mesures element under flux_mesures.
									val channels = xmlResult \\ "flux_mesures" \\ "mesures" \\ "voie"

									for (channelNode <- channels) {

										// A channel without the attribute, or whose text
										// getIntOption does not turn into an integer, logs a
										// warning and is skipped.
										channelNode.attribute("discriminant").flatMap(attr => XMLUtil.getIntOption(attr.text)) match {
											case Some(discriminate) =>
												// The first handled type with the same discriminate
												// is used; a channel matching none is skipped with
												// no log entry.
												val handledTypeOption = handledData.find(_.discriminate == discriminate)
												for (handledType <- handledTypeOption) {
													// Every child element must carry horodatage and
													// valeur that parse as doubles; one bad child fails
													// the whole channel, which imports none of its
													// measures.
													Try {
														(channelNode \ "_").map(node => (
															XMLUtil.getDoubleOption(node.attribute("horodatage").get.text).get,
															XMLUtil.getDoubleOption(node.attribute("valeur").get.text).get
															))
													}.toOption match {
														case Some(measures) =>
															val result = insertMeasures(handledType, user, jobExecutionId, measures.toSeq, stationParameters, filters.measureCote)
															JobLogUtil.log(jobExecutionId, JobState.SUCCESS, result + " measures integrated", stationCode, f.getName)
														case None =>
															JobLogUtil.log(jobExecutionId, JobState.ERROR, "Error while reading file measures: " + f.getName, stationCode, f.getName)
													}
												}
											case _ => JobLogUtil.log(jobExecutionId, JobState.WARNING, "File contains <voie> tag without 'discriminant' attribute: " + f.getName, stationCode, f.getName)
										}
									}

									// Renaming happens only when renameProcessedFiles is
									// Some(true), appending a timestamp and ".DONE"; a failed
									// rename is logged, but imported data stays.
									if (filters.renameProcessedFiles.contains(true)) {
										val now = new DateTime()
										val renameSucceded = f.renameTo(new File(f.getAbsolutePath + "." + now.toString("YYYMMddHHmmss") + ".DONE"))
										if (!renameSucceded) {
											JobLogUtil.log(jobExecutionId, JobState.ERROR, "Unable to rename file : " + f.getName, stationCode, f.getName)
										}
									}
									JobLogUtil.log(jobExecutionId, JobState.END_DATA, "End integration of file: " + f.getName, stationCode)
								} match {
									// Read or parse failures are logged as a possibly corrupt
									// file, and the loop moves on to the next file.
									case Failure(error) =>
										LogUtil.printError(error)
										JobLogUtil.log(jobExecutionId, JobState.ERROR, "Can't read file data, possible corrupted file : " + f.getName, stationCode, f.getName)
									case _ =>
								}
								// Runs whether or not the file succeeded, so a failed file is also
								// skipped on later runs that exclude processed files.
								JobLogUtil.setFileProcessed(f, jobExecutionId)
							}
						} else {
							JobLogUtil.log(jobExecutionId, JobState.NOTHING_TO_DO, "No files to process (due to filter or files already processed)", stationCode)
						}
					} else {
						JobLogUtil.log(jobExecutionId, JobState.ERROR, "LNS XMS integration: can't find handled data with station: " + stationCode, stationCode)
					}
				}
			}, invalid = { error =>
				print(error)
				LogUtil.error("Error validate Json to execute LNS XML integration :\n" + JsError.toJson(error).toString())
			})
	}

	/**
	 * Each pair is (epoch seconds, raw value). Seconds are truncated to Long and multiplied by
	 * 1000 for both dates, and the value becomes value*factor+offset. For example, (1600000000.7,
	 * 2.0) with factor 0.5 and offset 10 gives 1600000000000 ms and 11.0. Returns the DAO's count,
	 * or 0 for an unknown category or an exception.
	 */
	def insertMeasures(handledType: LornevanHandledData, user: String, jobExecutionId: Long, measures: Seq[(Double, Double)],
		stationParameters: LornevanParameters, measureCote: Option[Int]): Int = {

			try {
				handledType.dataCategory match {
					case "piezometry" =>
						val piezoMeasures = measures.map(d => GenericData(new DateTime(d._1.toLong * 1000), new DateTime(d._1.toLong * 1000),
							Some(d._2 * stationParameters.factor.getOrElse(1d) + stationParameters.offset.getOrElse(0d)), handledType.dataType))
						// Only piezometry passes measureCote, wrapped in ImportOptions.
						quavoTroDao.importPiezometry(stationParameters.stationId.toString, stationParameters.stationCode.getOrElse(""), user,
							jobExecutionId,	piezoMeasures, Some(ImportOptions(measureCote = measureCote)))
					case "ixtedor" =>
						val hydroMeasures = measures.map(d => GenericData(new DateTime(d._1.toLong * 1000), new DateTime(d._1.toLong * 1000),
							Some(d._2 * stationParameters.factor.getOrElse(1d) + stationParameters.offset.getOrElse(0d)), handledType.dataType))
						quavoTroDao.importIxtedor(stationParameters.stationId.toString, stationParameters.stationCode.getOrElse(""), user,
							jobExecutionId, hydroMeasures)
					case "pluviometry" =>
						val pluvioMeasures = measures.map(d => GenericData(new DateTime(d._1.toLong * 1000), new DateTime(d._1.toLong * 1000),
							Some(d._2 * stationParameters.factor.getOrElse(1d) + stationParameters.offset.getOrElse(0d)), handledType.dataType))
						quavoTroDao.importPluviometry(stationParameters.stationId.toString, stationParameters.stationCode.getOrElse(""), user,
							jobExecutionId,	pluvioMeasures)
					case _ => 0
				}
			} catch {
				// Interruption is rethrown instead of being logged and counted as 0 like the other
				// exceptions.
				case interupted: InterruptedException => throw interupted
				case exception: Exception =>
					JobLogUtil.log(jobExecutionId, JobState.ERROR, exception.getMessage, stationParameters.stationCode.getOrElse(""))
					0
			}

	}

	/**
	 * The whole file is decompressed into memory and decoded as UTF-8; any I/O or gzip error
	 * becomes a Failure, and the input stream is closed in every case.
	 */
	def decompressGZIPFile(f : File): Try[String] = Try {
		val fis = new FileInputStream(f)
		try {
			val gis = new GZIPInputStream(fis)
			val bytes = IOUtils.toByteArray(gis)
			new String(bytes, "UTF-8")
		} finally fis.close()
	}
}
