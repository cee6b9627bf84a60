// Stand-in for the maker's library fr.aquasys (not available): the hydrobiology of the quality stations: indices
// (qualitometres_operations_resultats), taxon lists (qualitometres_listes), fish observations, lots and ambiances
// (qualitometres_operations_observation*), the stations' quality states (etats_qualite, qualitometres_etats) and the
// environmental conditions of the operations (qualitometres_points_operations_env). The positions the callers leave
// None and whose meaning they don't show are named pN.
package fr.aquasys.daeau.quality.model

import org.joda.time.DateTime

/** An index of an operation; dc: computed (Some(true)) or imported. */
case class Indice(idQualito: Option[Double], operationId: Option[Double], idTypeSupport: Option[Int], parameter: Option[Double],
                  name: Option[String], result: Option[Double], angle: Option[Double] = None, codeRqAna: Option[String] = None,
                  codeRqInt: Option[String] = None, remark: Option[String] = None, centralized: Option[String] = None,
                  dc: Option[Boolean] = None, jobExeId: Option[Long] = None)

/** A taxon line of an operation's list: counts (NBR, CP_NBR, CP_NBR2 in denombrementa/b/c) and biovolumes. */
case class QualitometerOperationList(qualitometer: Double, operation: Double, codeList: Double, p4: Option[Int], taxon: Option[String],
                                     nbr: Option[Double], biovol: Option[Double], cpNbr: Option[Double], cpBiovol: Option[Double],
                                     cpNbr2: Option[Double], cpBiovol2: Option[Double], nbr90: Option[Double], p13: Option[Double],
                                     p14: Option[Double], p15: Option[Double], biovol90: Option[Double], nbr10: Option[Double],
                                     vnbr1: Option[Double], vnbr2: Option[Double], vnbr3: Option[Double], vnbr4: Option[Double],
                                     vnbr5: Option[Double], vnbr6: Option[Double], vnbr7: Option[Double], vnbr8: Option[Double],
                                     vnbr9: Option[Double], vnbr10: Option[Double], vnbr11: Option[Double], vnbr12: Option[Double],
                                     vnbr13: Option[Double])

/** A type of state (ecological, chemical, fish...) named in the data by its national code. */
case class QualityState(id: Double, codeNational: Option[String], label: Option[String])

case class QualitometerState(qualitometerId: Double, stateId: Double, date: Option[DateTime], value: Option[Double],
                             p5: Option[String] = None, p6: Option[String] = None, p7: Option[String] = None,
                             p8: Option[String] = None, p9: Option[String] = None, p10: Option[String] = None,
                             p11: Option[String] = None, p12: Option[String] = None, objectEval: Option[String] = None)

case class EnvironmentalCondition(qualitometer: Double, operation: Double, date: Option[DateTime], time: Option[DateTime],
                                  qualification: Option[Double], status: Option[Double], parameterCode: Option[Double],
                                  value: Option[Double])

case class HydrobioOperationObservation(qualitometer: Double, operation: Double, operationCode: String, etatAvancement: Option[String],
                                        finality: Option[String], codePointPrelevement: Option[Int],
                                        typePrelevementElementaire: Option[String], dureePrelevementElementaire: Option[Int],
                                        numeroPassage: Option[String], typePoints: Option[String], nombrePoints: Option[Int],
                                        nombrePointsSansPoisson: Option[Int], nombrePointsFaciesCourant: Option[Int],
                                        nombrePointsFaciesProfond: Option[Int], nombrePointsFaciesPlat: Option[Int],
                                        nombrePointsAnnexes: Option[Int], nombrePointsBerge: Option[Int], nombrePointsChenal: Option[Int])

case class HydrobioOperationObservationLot(qualitometer: Double, operation: Double, operationCode: String, codeLot: Option[Int],
                                           codeTypeLot: Option[Int], effectifLot: Option[Int], codeTaxon: Option[String],
                                           tailleMinLot: Option[Int], tailleMaxLot: Option[Int], typeLongueurLot: Option[Int],
                                           poidsLotMesure: Option[Int], poidsLotEstime: Option[Int],
                                           methodeEstimationPoidsLot: Option[String], codeIndividu: Option[Double],
                                           tailleIndividu: Option[Int], typeLongueurIndividu: Option[Int],
                                           mesureIndividuReelle: Option[Boolean], poidsIndividuMesure: Option[Int],
                                           poidsIndividuEstime: Option[Int], methodeEstimationPoidsIndividu: Option[String],
                                           sexeIndividu: Option[String], ageIndividu: Option[Int], codePathologieLot: Option[Int],
                                           codesFractionsPathologiesLot: Option[String], urisFractionsPathologiesLot: Option[String],
                                           importancesPathologiesLot: Option[String], codesPathologiesLot: Option[String],
                                           codesFractionsPathologiesIndividu: Option[String],
                                           urisFractionsPathologiesIndividu: Option[String],
                                           importancesPathologiesIndividu: Option[String], codePointPrelevementWama: Option[String])

case class HydrobioOperationObservationAmbiance(qualitometer: Double, operation: Double, operationCode: String,
                                                nomAmbiance: Option[String], longueur: Option[Double], largeur: Option[Double],
                                                profondeur: Option[Double], codeFacies: Option[Int], situation: Option[String],
                                                localisation: Option[String], classeVitesseCourant: Option[String],
                                                codeOmbrage: Option[Int], codeGranuloDominante: Option[Int],
                                                codeGranuloAccessoire: Option[Int], vegetation: Option[String],
                                                abondanceCacheVegetationAquatique: Option[String],
                                                abondanceCacheEmbacles: Option[String],
                                                abondanceCacheVegetationBordure: Option[String],
                                                abondanceCacheSousBerge: Option[String], abondanceCacheGranulo: Option[String],
                                                observation: Option[String])
