/*
 * Holds one flat record whose 62 fields map one-to-one, by name, to JSON keys, and gives it an
 * implicit play-json Format in the companion object. Reading JSON yields a
 * ContaminantChimiqueAlvoria and writing turns one back into a JSON object. Nothing here computes,
 * checks or converts any value: dates, codes and labels stay as the strings they arrive as. Only
 * code_passage and code_lieusurv are required; every other field is an Option.
 */
package Quality.quadrige.model

import ai.x.play.json.Encoders.encoder
import ai.x.play.json.Jsonx
import play.api.libs.json.Format

/**
 * The JSON keys are the parameter names as written, snake_case included, so renaming a parameter
 * changes the key it reads and writes and breaks existing payloads. A JSON object missing
 * code_passage or code_lieusurv fails to read, while any absent Option field becomes None. The
 * three reseaux fields are separate optional lists, and nothing here checks that their lengths or
 * positions match. coordonnee_x_prel and coordonnee_y_prel sit beside longitude and latitude as
 * independent values, and none is derived from another in this class. date_prel and the other date
 * fields are plain strings, so no date format is enforced when reading.
 */
case class ContaminantChimiqueAlvoria(
                                 code_passage :String,
                                 mnemo_passage :Option[String],
                                 val_prof_passage :Option[Double],
                                 code_unite_prof_passage :Option[String],
                                 libelle_unite_prof_passage :Option[String],
                                 uri_unite_prof_passage :Option[String],
                                 code_lieusurv :String,
                                 libelle_lieusurv :Option[String],
                                 codes_reseaux :Option[Seq[String]],
                                 noms_reseaux :Option[Seq[String]],
                                 uri_reseaux :Option[Seq[String]],
                                 mnemo_lieusurv :Option[String],
                                 code_prel :Option[String],
                                 mnemo_prel :Option[String],
                                 date_prel :Option[String],
                                 ecartu_prel :Option[String],
                                 code_niveau_prel :Option[String],
                                 libelle_niveau_prel :Option[String],
                                 code_engin_prel :Option[String],
                                 libelle_engin_prel :Option[String],
                                 coordonnee_x_prel :Option[Double],
                                 coordonnee_y_prel :Option[Double],
                                 code_projection :Option[String],
                                 type_acquisition_coord :Option[String],
                                 code_producteur :Option[String],
                                 nom_producteur :Option[String],
                                 uri_producteur :Option[String],
                                 commentaire_prel :Option[String],
                                 code_echantillon :Option[String],
                                 mnemo_echantillon :Option[String],
                                 code_taxon_echantillon :Option[String],
                                 nomlatin_taxon_echantillon :Option[String],
                                 uri_taxon_echantillon :Option[String],
                                 code_analyse :Option[String],
                                 code_support :Option[String],
                                 libelle_support :Option[String],
                                 uri_support :Option[String],
                                 code_fraction :Option[String],
                                 libelle_fraction :Option[String],
                                 uri_fraction :Option[String],
                                 code_organisme_analyste :Option[String],
                                 nom_organisme_analyste :Option[String],
                                 uri_organisme_analyste :Option[String],
                                 date_controle_analyse :Option[String],
                                 date_qualification_resultat :Option[String],
                                 code_qualification_analyse :Option[String],
                                 libelle_qualification_analyse :Option[String],
                                 commentaire_qualification_resultat :Option[String],
                                 date_validation_analyse :Option[String],
                                 commentaire_analyse :Option[String],
                                 code_parametre :Option[String],
                                 libelle_parametre :Option[String],
                                 uri_parametre :Option[String],
                                 resultat_analyse :Option[Double],
                                 code_unite_resultat :Option[String],
                                 libelle_unite_resultat :Option[String],
                                 uri_unite_resultat :Option[String],
                                 code_methode :Option[String],
                                 libelle_methode :Option[String],
                                 uri_methode :Option[String],
                                 longitude: Option[Double],
                                 latitude: Option[Double]
                               )
/**
 * Because format is an implicit val in the companion object, play-json finds it without an import
 * wherever this type is read or written. For example, that includes Json.toJson(record) and
 * json.as[ContaminantChimiqueAlvoria], including inside Seq or Option values. Adding, removing or
 * reordering parameters needs no change here, since the macro regenerates the format from the case
 * class at compile time.
 */
object ContaminantChimiqueAlvoria {
  // More than 22 fields: the format comes from play-json-extensions, which also drops null fields on write
  implicit val format: Format[ContaminantChimiqueAlvoria] = Jsonx.formatCaseClass[ContaminantChimiqueAlvoria]
}
