-- Tables that the engine's SQL uses, columns taken from that SQL.

CREATE TABLE IF NOT EXISTS jobs (
  id integer PRIMARY KEY,
  nom text,
  login text,
  parametres text,
  job_type text,
  planification text,
  jobnextid integer
);

CREATE TABLE IF NOT EXISTS jobs_execution (
  id bigserial PRIMARY KEY,
  job_id integer,
  execution_timestamp timestamp DEFAULT now(),
  statut text
);

CREATE TABLE IF NOT EXISTS jobs_journal (
  id bigserial PRIMARY KEY,
  jobexecutionid bigint,
  execution_timestamp timestamp DEFAULT now(),
  statut text,
  valeur text,
  complement text,
  nomfichier text
);

CREATE TABLE IF NOT EXISTS jobs_files (
  jobexecutionid bigint,
  nomfichier text
);

CREATE TABLE IF NOT EXISTS reseaux (
  codereseau integer PRIMARY KEY,
  libelle text,
  mnemonique text,
  finalite text,
  commentaire text
);

CREATE TABLE IF NOT EXISTS parametres_sieau (
  parametre text,
  module text,
  valeur text,
  PRIMARY KEY (parametre, module)
);

CREATE TABLE IF NOT EXISTS piezometres (
  codepiezometre integer PRIMARY KEY,
  codebss text,
  nom text
);

CREATE TABLE IF NOT EXISTS chroniques_brutes (
  codepiezometre integer,
  typeid integer,
  datemesure timestamp,
  valeurmesure double precision,
  valeurngf double precision,
  cotechronique integer,
  modemesure integer,
  statutmesure integer,
  qualificationmesure integer,
  naturemesure text,
  pointinitial integer,
  referencealtimetrique double precision,
  repere double precision,
  coderesponsablevalidation integer,
  codegestionnaire integer,
  codeproducteur integer,
  jobexecutionid bigint,
  datecreation timestamp,
  datemaj timestamp,
  loginmaj text,
  codepoint integer
);

-- The activities (NAF codes) of the referential, read and written by fr.aquasys referentials.activity.
CREATE TABLE IF NOT EXISTS activites (
  codeactivite text PRIMARY KEY,
  categorieactivite integer,
  libelle text,
  codeactivitehisto text,
  libellehisto text
);

-- Measure imports from logger and office files (quavoTro, SEBA, SAUR, Torvono, Lornevan, MIS, Calypso).

CREATE TABLE IF NOT EXISTS pluviometres (
  codepluviometre integer PRIMARY KEY,
  identifiant text,
  nom text
);

CREATE TABLE IF NOT EXISTS stations_hydro (
  codestation integer PRIMARY KEY,
  codehydro text,
  nom text,
  datecreation timestamp,
  datefermeture timestamp,
  x double precision,
  y double precision,
  typeprojection integer,
  commentaires text,
  codecommune text,
  loginmaj text,
  datemaj timestamp,
  jobexecutionid bigint,
  typestation integer
);

CREATE TABLE IF NOT EXISTS chroniques_pluvio (
  codepluviometre integer,
  typeid integer,
  datemesure timestamp,
  valeurmesure double precision,
  valeurmesurecorrigee double precision,
  modemesure integer,
  statutmesure integer,
  qualificationmesure integer,
  naturemesure text,
  pointinitial integer,
  coderesponsablevalidation integer,
  codegestionnaire integer,
  codeproducteur integer,
  jobexecutionid bigint,
  datecreation timestamp,
  datemaj timestamp,
  loginmaj text,
  codepoint integer
);

CREATE TABLE IF NOT EXISTS chroniques_hydro (
  codestation integer,
  typeid integer,
  datemesure timestamp,
  valeurmesure double precision,
  valeurmesurecorrigee double precision,
  modemesure integer,
  statutmesure integer,
  qualificationmesure integer,
  naturemesure text,
  pointinitial integer,
  coderesponsablevalidation integer,
  codegestionnaire integer,
  codeproducteur integer,
  jobexecutionid bigint,
  datecreation timestamp,
  datemaj timestamp,
  loginmaj text,
  codepoint integer
);

CREATE TABLE IF NOT EXISTS chroniques_pred (
  codestation integer, typeid integer, datesimulation timestamp, datemesure timestamp, valeurmesure double precision,
  sourcemesure text, idmodele integer, incertitudemin double precision, incertitudemax double precision,
  jobexecutionid bigint, datecreation timestamp, datemaj timestamp, loginmaj text, gap double precision, nomserie text,
  horizon integer, modehorizon text, horizonmesure integer
);

CREATE TABLE IF NOT EXISTS chroniques_pred_pluvio (LIKE chroniques_pred);

CREATE TABLE IF NOT EXISTS chroniques_pred_hydro (LIKE chroniques_pred);

CREATE TABLE IF NOT EXISTS inst_analyses (
  codeinstallation integer,
  dateanalyse timestamp,
  resultat double precision,
  codeparametre text,
  codeunite text,
  job_execution_id bigint
);

CREATE TABLE IF NOT EXISTS mat_divers (
  id integer PRIMARY KEY,
  code text
);

CREATE TABLE IF NOT EXISTS mat_chroniques (
  typemateriel text,
  idmateriel integer,
  typemesure integer,
  datemesure timestamp,
  mesure double precision,
  datefin timestamp,
  idchronique bigint
);

-- Quality operations, samples and sampling points (the analyses go in analyses_<station code>, made on import).
CREATE TABLE IF NOT EXISTS qualitometres_points (
  codequalitometre double precision,
  codepoint double precision,
  identifiant text,
  nom text,
  datedebut timestamp,
  datefin timestamp,
  profdebut double precision,
  proffin double precision,
  code text,
  codesupportdefaut double precision
);

CREATE TABLE IF NOT EXISTS qualitometres_points_operations (
  codequalitometre double precision,
  codeoperation double precision,
  datedebut timestamp,
  heuredebut timestamp,
  datefin timestamp,
  heurefin timestamp,
  commentaires text,
  codepoint double precision,
  codeproducteur double precision,
  codepreleveur double precision,
  supportbiologique double precision,
  qualification double precision,
  statut double precision,
  localisation text,
  codecampagne double precision,
  datemaj timestamp,
  jobexecutionid bigint,
  codedeterminateur double precision,
  protocolebiologique double precision,
  contactpreleveur double precision,
  contactdeterminateur double precision,
  accreditation text,
  loginmaj text
);

CREATE TABLE IF NOT EXISTS prelevements (
  numprelevement double precision,
  codequalitometre double precision,
  datedebut timestamp,
  heuredebut timestamp,
  commentaire text,
  codeproducteurprincipal double precision,
  referenceproducteurprincipal text,
  codesupportprincipal text,
  codeoperation double precision,
  niveaupiezoavantprelevement double precision,
  representativite integer,
  operateur text,
  profdebut double precision,
  proffin double precision,
  codemethodefractionprincipal text,
  zoneverticale text,
  codelaboprincipal double precision,
  numlaboprincipal text,
  referencelaboprincipal text,
  codefractionprincipal text
);

-- Stand-ins' own tables (fr.aquasys DAOs): data types of the chronicles, sampling points, landmarks and altimetry
-- systems, producers' references of the stations, export journals and the application's journal.
CREATE TABLE IF NOT EXISTS types_donnees (
  id integer,
  projet text,
  nom text,
  suivichronique boolean,
  increment boolean,
  seuilraz double precision,
  PRIMARY KEY (projet, id)
);
INSERT INTO types_donnees (id, projet, nom, suivichronique) VALUES (-1, 'SIES', 'Profondeur', true), (-2, 'SIES', 'Volume', false),
  (1, 'SIP', 'Pluie', false), (2, 'SIP', 'Température', false), (3, 'SIP', 'Rayonnement', false), (-2, 'SIP', 'Volume', false),
  (4, 'SIH', 'Hauteur', false), (5, 'SIH', 'Débit', false), (7, 'SIH', 'Surcote', false), (-2, 'SIH', 'Volume', false)
  ON CONFLICT DO NOTHING;

CREATE TABLE IF NOT EXISTS points_prelevement (
  typestation text,
  codestation integer,
  codepoint integer,
  typeid integer,
  code text,
  nom text,
  datedebut timestamp,
  datefin timestamp,
  commentaire text,
  profdebut double precision,
  proffin double precision,
  x double precision,
  y double precision,
  actif integer
);

CREATE TABLE IF NOT EXISTS reperes (
  typestation text,
  codestation integer,
  datedebut timestamp,
  datefin timestamp,
  hauteur double precision,
  naturereference integer,
  commentaire text,
  naturereference2 integer,
  datedebutreference timestamp
);

CREATE TABLE IF NOT EXISTS systemes_altimetriques (
  typestation text,
  codestation integer,
  nature integer,
  datedebut timestamp,
  datefin timestamp,
  altitude double precision,
  systemealtimetrique integer,
  modeobtention integer,
  commentaire text
);

CREATE TABLE IF NOT EXISTS stations_intervenants (
  typestation text,
  codestation integer,
  codeintervenant bigint,
  datedebut timestamp,
  datefin timestamp,
  referenceinterne text,
  typeintervenant bigint,
  commentaire text
);

CREATE TABLE IF NOT EXISTS ades_journalisation (
  codepiezometre integer PRIMARY KEY,
  datedebut timestamp,
  loginmaj text,
  commentaire text,
  jobexecutionid bigint,
  forcerechargement boolean,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS hydroportail_journalisation (
  codestation integer,
  typeid integer,
  datedebut timestamp,
  loginmaj text,
  commentaire text,
  jobexecutionid bigint,
  datemaj timestamp,
  PRIMARY KEY (codestation, typeid)
);

CREATE TABLE IF NOT EXISTS journal (
  id bigserial PRIMARY KEY,
  dateevenement timestamp,
  login text,
  typeevenement text,
  valeur text,
  codestation text
);

-- Hydrometry and weather from web services
ALTER TABLE pluviometres ADD COLUMN IF NOT EXISTS datecreation timestamp, ADD COLUMN IF NOT EXISTS x double precision,
  ADD COLUMN IF NOT EXISTS y double precision, ADD COLUMN IF NOT EXISTS typeid integer,
  ADD COLUMN IF NOT EXISTS codecommune text, ADD COLUMN IF NOT EXISTS jobexecutionid integer,
  ADD COLUMN IF NOT EXISTS loginmaj text, ADD COLUMN IF NOT EXISTS datemaj timestamp,
  ADD COLUMN IF NOT EXISTS altitude double precision;

CREATE TABLE IF NOT EXISTS stations_hydro_maree (
  codestation integer,
  datemaree timestamp,
  heure_pm_matin timestamp,
  hauteur_pm_matin double precision,
  heure_bm_matin timestamp,
  hauteur_bm_matin double precision,
  heure_pm_soir timestamp,
  hauteur_pm_soir double precision,
  heure_bm_soir timestamp,
  hauteur_bm_soir double precision,
  coefficient_matin integer,
  coefficient_soir integer,
  jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS hydro_observations (
  codestation integer,
  dateobservation timestamp,
  typeobservation integer,
  codeobservation text,
  commentaire text,
  loginmaj text,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS evenements_hydro (
  codestation integer,
  numero integer,
  dateevenement timestamp,
  commentaires text,
  type text,
  heureevenement timestamp,
  datedebut timestamp,
  datefin timestamp,
  jobexecutionid bigint,
  datemaj timestamp,
  loginmaj text
);

CREATE TABLE IF NOT EXISTS seuils_stations (
  id serial PRIMARY KEY,
  typestation text,
  codestation text,
  nom text,
  valeur double precision,
  typedonnee text,
  depassement text,
  statut text,
  unite text
);

CREATE TABLE IF NOT EXISTS mesures_calculees (
  typestation text,
  codestation integer,
  idmodele integer,
  typeid integer,
  datemesure timestamp,
  valeur double precision,
  datemaj timestamp
);

-- Referentials, installations, agricultural data and perimeters.
CREATE TABLE IF NOT EXISTS communes (
  codecommune text PRIMARY KEY,
  nom text,
  codepays text,
  x double precision,
  y double precision,
  typeprojection integer,
  email text,
  telephone text,
  population integer,
  agencebassin integer,
  departement text,
  superficie double precision
);

CREATE TABLE IF NOT EXISTS intervenants (
  codeintervenant integer PRIMARY KEY,
  nom text,
  siret text,
  codesandre text,
  sigle text,
  rue text,
  complementrue text,
  codepostal text,
  ville text,
  codecommune text,
  commentaire text,
  statut text,
  x double precision,
  y double precision,
  typeprojection integer,
  datecreation timestamp,
  datemaj timestamp,
  loginmaj text,
  jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS contacts (
  codecontact integer PRIMARY KEY,
  nom text,
  adresse text,
  codepostal text,
  complementadresse text,
  codecommune text,
  ville text,
  datenaissance timestamp,
  lieunaissance text,
  commentaire text,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS codes_sandre (
  champ text,
  code integer,
  libelle text,
  mnemonique text,
  PRIMARY KEY (champ, code)
);

CREATE TABLE IF NOT EXISTS referentiels_sandre (
  champ text PRIMARY KEY,
  datemaj timestamp,
  loginmaj text,
  numeroreferentiel text
);

CREATE TABLE IF NOT EXISTS agri_cultures (
  id integer PRIMARY KEY,
  nom text
);

CREATE TABLE IF NOT EXISTS agri_modes_conduites (
  id integer PRIMARY KEY,
  nom text
);

CREATE TABLE IF NOT EXISTS agri_indicateurs (
  id integer PRIMARY KEY,
  nom text
);

CREATE TABLE IF NOT EXISTS agri_rpg (
  idparcelle bigint,
  annee integer,
  codeculture text,
  libelleculture text,
  typesuccession integer,
  surface double precision,
  loginmaj text,
  datemaj timestamp,
  idilot bigint
);

CREATE TABLE IF NOT EXISTS agri_matrice_ref (
  idculture integer,
  code text,
  typesuccession integer,
  idmodeconduite integer,
  idindicateur integer,
  valeur double precision
);

CREATE TABLE IF NOT EXISTS aep_installations (
  codeinstallation integer PRIMARY KEY,
  identifiant text,
  nom text,
  typeinstallation integer,
  descriptif text,
  datecreation timestamp,
  x double precision,
  y double precision,
  typeprojection double precision,
  mnemonique text,
  codecommune text,
  codecommunedeclaration text,
  adresse text,
  altitude double precision,
  commentaire text,
  datedeclaration timestamp,
  numerodeclaration text,
  datefin timestamp,
  commentairefermeture text,
  loginmaj text,
  datemaj timestamp,
  confidentiel text,
  codemodeexecution integer,
  codeetat integer,
  codeproprietaire integer,
  originedonnees text,
  codeexploitation integer,
  jobexecutionid integer,
  codemaitreoeuvre integer,
  designation text,
  statut integer,
  loginstatut text,
  datestatut timestamp,
  postal_code text
);

CREATE TABLE IF NOT EXISTS lien_installations_info_geo (
  codeinstallation integer,
  carteign text,
  cartegeologique text,
  parcelle text,
  section text
);

CREATE TABLE IF NOT EXISTS lien_installations_localisations (
  codeinstallation integer,
  ordre integer,
  x double precision,
  y double precision,
  typeprojection integer
);

CREATE TABLE IF NOT EXISTS inst_sites_industriels (
  codeinstallation integer PRIMARY KEY,
  codefamille integer,
  categorieseveso integer,
  codeactivite text,
  sitereamenage boolean,
  sitereaffecte boolean,
  statutactivite integer,
  codeactivite2 text,
  codeactivite3 text,
  codeactivite4 text,
  effectif integer,
  trancheeffectif integer,
  siret text,
  categorieactivite text,
  icpe boolean,
  priorite integer,
  categoriesite integer
);

CREATE TABLE IF NOT EXISTS inst_step_bassins (
  codeinstallation bigint,
  code text,
  nom text,
  codecommune text,
  typereseau text,
  population integer,
  longueur double precision,
  x double precision,
  y double precision,
  jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS aep_captages_dossiers_perimetres (
  iddossier integer,
  idperimetre integer,
  nomperimetre text,
  PRIMARY KEY (iddossier, idperimetre)
);

CREATE TABLE IF NOT EXISTS aep_captages_dossiers_parcelles (
  iddossier integer,
  idperimetre integer,
  idparcelle integer,
  parcelle text,
  section text,
  surface real,
  indemniteproprietaire boolean,
  indemniteexploitant boolean,
  datemaj timestamp,
  loginmaj text,
  adresse text,
  subdivision text,
  classeterre text,
  idgroupe integer,
  codecommune text
);

CREATE TABLE IF NOT EXISTS aep_captages_dossiers_actes (
  iddossier integer,
  idperimetre integer,
  idparcelle integer,
  idhypotheque integer
);

CREATE TABLE IF NOT EXISTS aep_captages_dossiers_proprio_group (
  idgroupe integer,
  comptecommunal text,
  codecommune text,
  idproprietaire integer,
  typeproprietaire integer
);

CREATE TABLE IF NOT EXISTS aep_captages_dossiers_proprio_prives (
  idproprietaire integer PRIMARY KEY,
  codecontact integer,
  nom text,
  prenoms text,
  commentaire text,
  datenaissance timestamp,
  lieunaissance text,
  adresse text,
  complementadresse text,
  codepostal text,
  codecommune text,
  nomcommuneusuel text,
  typepropriete integer
);

CREATE TABLE IF NOT EXISTS aep_captages_dossiers_proprio_ent (
  idproprietaire integer PRIMARY KEY,
  codeintervenant integer,
  nom text,
  commentaire text,
  adresse text,
  complementadresse text,
  codepostal text,
  codecommune text,
  nomcommuneusuel text,
  typepropriete integer
);

-- The units' referential (fr.aquasys referentials.unit).
CREATE TABLE IF NOT EXISTS unites (
  code text PRIMARY KEY,
  nom text,
  symbole text,
  commentaire text,
  datecreation timestamp,
  datemaj timestamp,
  loginmaj text,
  validite text,
  jobexecutionid bigint
);

-- Self-control of an execution's measures (obdeTia): the corrected piezometric values it reads, the
-- piezometers' and pluviometers' events it writes, and the CMS stand-in's contents.
ALTER TABLE chroniques_brutes ADD COLUMN IF NOT EXISTS valeurmesurecorrigee double precision,
  ADD COLUMN IF NOT EXISTS valeurngfcorrigee double precision;

CREATE TABLE IF NOT EXISTS evenements (
  codepiezometre integer,
  numero integer,
  dateevenement timestamp,
  commentaires text,
  type text,
  heureevenement timestamp,
  datemaj timestamp,
  loginmaj text
);

CREATE TABLE IF NOT EXISTS evenements_pluvio (
  codepluviometre integer,
  numero integer,
  dateevenement timestamp,
  commentaires text,
  type text,
  heureevenement timestamp,
  datemaj timestamp,
  loginmaj text
);

CREATE TABLE IF NOT EXISTS cms (
  id serial PRIMARY KEY,
  titre text,
  idcategorie integer,
  commentaire text,
  auteur text,
  statut integer,
  datedebut timestamp,
  datemaj timestamp,
  loginmaj text,
  envoimail boolean,
  emails text
);

-- Quality laboratory file imports (EDILABO, QUESU, RSDE, DDASS, QESOUT, SIAPLAB/PIVEAU, CALDAVEX), the purge
-- of quality data and the ADES quality station descriptions: the stations and their links, the quality referentials
-- (parameters, supports, fractions, methods, taxons), campaigns, users' station rights.
ALTER TABLE qualitometres_points ADD COLUMN IF NOT EXISTS commentaire text;
ALTER TABLE qualitometres_points ADD COLUMN IF NOT EXISTS x double precision;
ALTER TABLE qualitometres_points ADD COLUMN IF NOT EXISTS y double precision;
ALTER TABLE qualitometres_points ADD COLUMN IF NOT EXISTS typeprojection double precision;
ALTER TABLE reseaux ADD COLUMN IF NOT EXISTS codesandre text;
ALTER TABLE reseaux ADD COLUMN IF NOT EXISTS jobexecutionid bigint;
ALTER TABLE codes_sandre ADD COLUMN IF NOT EXISTS reference text;

CREATE TABLE IF NOT EXISTS qualitometres (
  codequalitometre double precision PRIMARY KEY,
  codebss text,
  nom text,
  nature double precision,
  datecreation timestamp,
  datefermeture timestamp,
  x double precision,
  y double precision,
  typeprojection double precision,
  altitude double precision,
  commentaire text,
  codecommune text,
  designation text,
  finalite text,
  type_qualitometre double precision,
  adresse text,
  localisation text,
  typestation text,
  type_fr double precision,
  jobexecutionid bigint,
  loginmaj text,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS qualitometres_evenements (
  codequalitometre double precision,
  codeevenement integer,
  dateevenement timestamp,
  commentaire text,
  typeevenement text
);

CREATE TABLE IF NOT EXISTS lien_qualito_reseaux (
  codequalitometre double precision,
  codereseau integer,
  datedebut timestamp,
  datefin timestamp
);

CREATE TABLE IF NOT EXISTS lien_piezo_reseaux (
  codepiezometre integer,
  codereseau integer,
  datedebut timestamp,
  datefin timestamp
);

CREATE TABLE IF NOT EXISTS qualitometres_listes (
  codequalitometre double precision,
  codeoperation double precision,
  codeliste double precision,
  codetaxon text,
  denombrementa double precision,
  denombrementb double precision,
  denombrementc double precision
);

CREATE TABLE IF NOT EXISTS qualitometres_operations_resultats (
  id bigint,
  codequalitometre double precision,
  codeoperation double precision,
  codeparametre double precision,
  resultat double precision,
  jobexecutionid bigint,
  codequalification text
);

CREATE TABLE IF NOT EXISTS stations_fonctions (
  typestation text,
  codestation integer,
  datedebut timestamp,
  datefin timestamp,
  codefonction double precision,
  commentaire text
);

CREATE TABLE IF NOT EXISTS entites_hydrogeologiques (
  codeentitehydro integer,
  nom text,
  code_sandre text
);

CREATE TABLE IF NOT EXISTS stations_entites_hydro (
  typestation text,
  codestation integer,
  codeentitehydro integer,
  datedebut timestamp,
  datefin timestamp,
  qualite integer,
  codeintervenant integer,
  commentaire text
);

CREATE TABLE IF NOT EXISTS stations_ref_temporelles (
  typestation text,
  codestation integer,
  datedebut timestamp,
  datefin timestamp,
  coderef bigint,
  commentaire text
);

CREATE TABLE IF NOT EXISTS stations_usages (
  typestation text,
  codestation integer,
  datedebut timestamp,
  datefin timestamp,
  codeusage integer,
  commentaire text
);

CREATE TABLE IF NOT EXISTS stations_masses_eau (
  typestation text,
  codestation integer,
  codemasseeau text,
  commentaire text,
  datedebut timestamp,
  datefin timestamp
);

CREATE TABLE IF NOT EXISTS masses_eau (
  code text PRIMARY KEY,
  codeeu text,
  nom text,
  nomcourt text,
  surface double precision
);

CREATE TABLE IF NOT EXISTS bassins_versants (
  id integer PRIMARY KEY,
  code text,
  nom text
);

CREATE TABLE IF NOT EXISTS utilisateurs (
  login text PRIMARY KEY,
  codeintervenant integer
);

CREATE TABLE IF NOT EXISTS utilisateurs_stations (
  login text,
  typestation text,
  codestation text,
  habilitation text
);

CREATE TABLE IF NOT EXISTS analyses_parametres (
  code text PRIMARY KEY,
  nom text,
  libellecourt text,
  libellelong text,
  datecreation timestamp,
  datemaj timestamp,
  typeparametre text,
  codesiseeaux text,
  jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS supports (
  code text PRIMARY KEY,
  nom text,
  datecreation timestamp,
  datemaj timestamp,
  statut text,
  jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS fractions (
  code text PRIMARY KEY,
  nom text,
  commentaire text,
  datecreation timestamp,
  datemaj timestamp,
  statut text,
  jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS methodes (
  code text PRIMARY KEY,
  nom text,
  commentaire text,
  datecreation timestamp,
  datemaj timestamp,
  statut text,
  jobexecutionid bigint
);

CREATE TABLE IF NOT EXISTS taxons (
  codetaxon text PRIMARY KEY,
  nomlatin text,
  nomcommun text,
  actif text,
  codeomnidia text,
  synonymeomnidia text,
  teraomnidia text,
  datecreation timestamp,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS campagnes (
  id integer PRIMARY KEY,
  typecampagne integer,
  typedemande text,
  contextecodification text,
  nom text,
  datedebut text,
  datefin text,
  referencemarche text,
  commentaire text,
  contact text,
  labo text,
  payeur text,
  preleveur text,
  statut integer,
  commanditaire integer,
  datedemande timestamp,
  loginmaj text,
  datemaj timestamp
);

CREATE TABLE IF NOT EXISTS campagnes_stations (
  idcampagne integer,
  typecampagne integer,
  idstation bigint
);

CREATE TABLE IF NOT EXISTS campagnes_parametres (
  idcampagne integer,
  codeparametre text,
  codeunite text,
  codesupport text,
  codefraction text
);

CREATE TABLE IF NOT EXISTS campagnes_planifications (
  idcampagne bigint,
  idplan integer,
  datedebut timestamp,
  datefin timestamp,
  commentaire text,
  idstation bigint,
  codeparametre text,
  codefraction text,
  codeunite text,
  insitu text
);

-- Piezometry and groundwater from web services (ADES, Alvoria, another instance, BRGM boreholes).
ALTER TABLE piezometres ADD COLUMN IF NOT EXISTS codenature integer, ADD COLUMN IF NOT EXISTS datecreation timestamp,
  ADD COLUMN IF NOT EXISTS datefin timestamp, ADD COLUMN IF NOT EXISTS x double precision,
  ADD COLUMN IF NOT EXISTS y double precision, ADD COLUMN IF NOT EXISTS typeprojection integer,
  ADD COLUMN IF NOT EXISTS altitude double precision, ADD COLUMN IF NOT EXISTS commentaire text,
  ADD COLUMN IF NOT EXISTS codecommune text, ADD COLUMN IF NOT EXISTS designation text,
  ADD COLUMN IF NOT EXISTS typepointeau text, ADD COLUMN IF NOT EXISTS adresse text,
  ADD COLUMN IF NOT EXISTS modegisement integer, ADD COLUMN IF NOT EXISTS cotechronique integer,
  ADD COLUMN IF NOT EXISTS jobexecutionid integer, ADD COLUMN IF NOT EXISTS loginmaj text,
  ADD COLUMN IF NOT EXISTS datemaj timestamp;

CREATE TABLE IF NOT EXISTS inst_forages (
  codeinstallation integer PRIMARY KEY,
  codenature integer,
  isolationeausup boolean,
  isolationsupaverifier boolean,
  nappesnonisolees boolean,
  nappesisolees boolean,
  isolationaverifier boolean,
  commentaireisolation text,
  nappeaccompagnement boolean,
  codebassinversant integer,
  debitheure double precision,
  debitannee double precision,
  cimentationtubage text,
  typepompe text,
  zrepere double precision,
  commentairerepere text,
  numeroarreteprefectoral text,
  datearreteprefectoral timestamp,
  dateservice timestamp,
  debitheureautorise double precision,
  volumeannuelautorise double precision,
  exploitant double precision,
  unitegestion double precision,
  unitedistribution double precision,
  modegisement double precision,
  profondeur double precision,
  geologiesurface text,
  profpompe double precision,
  debitsoufflageforation double precision,
  presencetropplein boolean,
  cotetropplein double precision,
  dureevaliditearrete double precision,
  ouvragegravitaire boolean
);

CREATE TABLE IF NOT EXISTS lien_forages_aquifere (
  codeinstallation integer,
  codeaquifere integer,
  numeroordre integer
);

CREATE TABLE IF NOT EXISTS tubages_forages (
  codeinstallation integer,
  ordre integer,
  profondeurdebut double precision,
  profondeurfin double precision,
  codeaquifere integer,
  toitaquifere double precision,
  fondaquifere double precision,
  diametretubageinterne double precision,
  diametretubageexterne double precision,
  crepine boolean,
  codematerieau integer,
  cimentation boolean,
  numcolonne integer
);

CREATE TABLE IF NOT EXISTS evenements_installations (
  codeinstallation integer,
  numero integer,
  dateevenement timestamp,
  ns double precision,
  commentaires text,
  heureevenement timestamp,
  codecontact integer,
  codecampagne integer,
  diagnostique boolean,
  dateecheance timestamp,
  loginmaj text,
  datemaj timestamp,
  type text
);

-- Stand-ins' own tables (fr.aquasys): more descriptive links of the stations, the piezometers' works, the support
-- of each fraction.
ALTER TABLE fractions ADD COLUMN IF NOT EXISTS codesupport text;

CREATE TABLE IF NOT EXISTS stations_localisations (
  typestation text,
  codestation integer,
  typeprojection double precision,
  x double precision,
  y double precision,
  altitude double precision,
  datedebut timestamp
);

CREATE TABLE IF NOT EXISTS stations_modes_mesure (
  typestation text,
  codestation integer,
  datedebut timestamp,
  datefin timestamp,
  methode double precision,
  periodicite integer,
  commentaire text,
  periodiciteacquisition integer,
  precision integer
);

CREATE TABLE IF NOT EXISTS stations_modes_depouillement (
  typestation text,
  codestation integer,
  datedebut timestamp,
  datefin timestamp,
  mode text,
  commentaire text
);

CREATE TABLE IF NOT EXISTS piezometres_ouvrages (
  codepiezometre integer PRIMARY KEY,
  profondeur double precision
);

-- Surface water quality from web services: the hydrobiology of the stations (indices in
-- qualitometres_operations_resultats, taxon lists in qualitometres_listes, fish observations, lots and ambiances), the
-- operations' environmental conditions and the tables the operations' deletion clears, the quality states.
ALTER TABLE qualitometres_operations_resultats ADD COLUMN IF NOT EXISTS codetypesupport integer,
  ADD COLUMN IF NOT EXISTS nom text, ADD COLUMN IF NOT EXISTS remarque text, ADD COLUMN IF NOT EXISTS calcule boolean,
  ADD COLUMN IF NOT EXISTS loginmaj text, ADD COLUMN IF NOT EXISTS datemaj timestamp;
ALTER TABLE qualitometres_listes ADD COLUMN IF NOT EXISTS p4 integer, ADD COLUMN IF NOT EXISTS biovol double precision,
  ADD COLUMN IF NOT EXISTS cpbiovol double precision, ADD COLUMN IF NOT EXISTS cpbiovol2 double precision,
  ADD COLUMN IF NOT EXISTS nbr90 double precision, ADD COLUMN IF NOT EXISTS p13 double precision, ADD COLUMN IF NOT EXISTS p14 double precision,
  ADD COLUMN IF NOT EXISTS p15 double precision, ADD COLUMN IF NOT EXISTS biovol90 double precision, ADD COLUMN IF NOT EXISTS nbr10 double precision,
  ADD COLUMN IF NOT EXISTS vnbr1 double precision, ADD COLUMN IF NOT EXISTS vnbr2 double precision, ADD COLUMN IF NOT EXISTS vnbr3 double precision,
  ADD COLUMN IF NOT EXISTS vnbr4 double precision, ADD COLUMN IF NOT EXISTS vnbr5 double precision, ADD COLUMN IF NOT EXISTS vnbr6 double precision,
  ADD COLUMN IF NOT EXISTS vnbr7 double precision, ADD COLUMN IF NOT EXISTS vnbr8 double precision, ADD COLUMN IF NOT EXISTS vnbr9 double precision,
  ADD COLUMN IF NOT EXISTS vnbr10 double precision, ADD COLUMN IF NOT EXISTS vnbr11 double precision, ADD COLUMN IF NOT EXISTS vnbr12 double precision,
  ADD COLUMN IF NOT EXISTS vnbr13 double precision;

CREATE TABLE IF NOT EXISTS qualitometres_operations_observation (
  codequalitometres double precision,
  codeoperation double precision,
  operationcode text,
  etatavancement text,
  finality text,
  codepointprelevement integer,
  typeprelevementelementaire text,
  dureeprelevementelementaire integer,
  numeropassage text,
  typepoints text,
  nombrepoints integer,
  nombrepointssanspoisson integer,
  nombrepointsfaciescourant integer,
  nombrepointsfaciesprofond integer,
  nombrepointsfaciesplat integer,
  nombrepointsannexes integer,
  nombrepointsberge integer,
  nombrepointschenal integer
);

CREATE TABLE IF NOT EXISTS qualitometres_operations_observation_lot (
  codequalitometres double precision,
  codeoperation double precision,
  operationcode text,
  codelot integer,
  codetypelot integer,
  effectiflot integer,
  codetaxon text,
  tailleminlot integer,
  taillemaxlot integer,
  typelongueurlot integer,
  poidslotmesure integer,
  poidslotestime integer,
  methodeestimationpoidslot text,
  codeindividu double precision,
  tailleindividu integer,
  typelongueurindividu integer,
  mesureindividureelle boolean,
  poidsindividumesure integer,
  poidsindividuestime integer,
  methodeestimationpoidsindividu text,
  sexeindividu text,
  ageindividu integer,
  codepathologielot integer,
  codesfractionspathologieslot text,
  urisfractionspathologieslot text,
  importancespathologieslot text,
  codespathologieslot text,
  codesfractionspathologiesindividu text,
  urisfractionspathologiesindividu text,
  importancespathologiesindividu text,
  codepointprelevementwama text
);

CREATE TABLE IF NOT EXISTS qualitometres_operations_observation_ambiance (
  codequalitometres double precision,
  codeoperation double precision,
  operationcode text,
  nomambiance text,
  longueur double precision,
  largeur double precision,
  profondeur double precision,
  codefacies integer,
  situation text,
  localisation text,
  classevitessecourant text,
  codeombrage integer,
  codegranulodominante integer,
  codegranuloaccessoire integer,
  vegetation text,
  abondancecachevegetationaquatique text,
  abondancecacheembacles text,
  abondancecachevegetationbordure text,
  abondancecachesousberge text,
  abondancecachegranulo text,
  observation text
);

CREATE TABLE IF NOT EXISTS qualitometres_points_operations_env (
  codequalitometre double precision,
  codeoperation double precision,
  datemesure timestamp,
  heuremesure timestamp,
  codequalification double precision,
  codestatut double precision,
  codeparametre double precision,
  valeur double precision
);

CREATE TABLE IF NOT EXISTS qualitometres_operations_liste (
  codequalitometre double precision,
  codeoperation double precision
);

CREATE TABLE IF NOT EXISTS chroniques_analyses (
  codequalitometre double precision,
  codeoperation double precision
);

CREATE TABLE IF NOT EXISTS prelevements_echantillons (
  numechantillon double precision,
  numprelevement double precision,
  datedebut timestamp,
  heuredebut timestamp,
  reference text,
  commentaire text,
  methodeconservation text,
  codequalitometre double precision
);

CREATE TABLE IF NOT EXISTS etats_qualite (
  id double precision PRIMARY KEY,
  codenational text,
  libelle text
);

CREATE TABLE IF NOT EXISTS qualitometres_etats (
  codequalitometre double precision,
  codeetat double precision,
  dateetat timestamp,
  valeur double precision,
  objeteval text
);

-- Tap water, the links between stations (an installation or a distribution unit and its quality
-- points), the distribution units and the towns they serve (fr.aquasys stand-ins).
CREATE TABLE IF NOT EXISTS stations_liens (
  codestation text,
  typestation integer,
  codestationlie text,
  typestationlie integer,
  typelien integer
);

CREATE TABLE IF NOT EXISTS aep_unites_distribution (
  id integer PRIMARY KEY,
  code text,
  nom text
);

CREATE TABLE IF NOT EXISTS aep_unites_distribution_communes (
  idunite integer,
  codecommune text
);

-- A user's ZenbeRio selection (zenberio): the polluted soils, flow obstacles and cavities of the
-- installations it writes, and the treatment-plant data of the fr.aquasys installation stand-in.
CREATE TABLE IF NOT EXISTS inst_sols_pollues (
  codeinstallation integer PRIMARY KEY,
  codeicpe text,
  codeactivite text
);

CREATE TABLE IF NOT EXISTS inst_obstacles (
  codeinstallation integer PRIMARY KEY,
  datevalidite timestamp,
  codeusage integer,
  codetype integer,
  codestatut integer,
  codehauteurchute integer,
  codevalidite integer,
  codedispositifecoulement integer
);

CREATE TABLE IF NOT EXISTS inst_cavites (
  codeinstallation integer PRIMARY KEY,
  codetype integer,
  codenature integer,
  confidentialite boolean,
  entrepriseconfidentialite text,
  datecreation timestamp,
  auteur text,
  auteurmodification text,
  datevalidation timestamp,
  auteurvalidation text,
  auteurdiffusion text,
  positionnement text
);

CREATE TABLE IF NOT EXISTS inst_step (
  codeinstallation integer PRIMARY KEY,
  typestep integer,
  agglomeration text,
  systemecollecte text,
  filiere integer,
  capacitenominale double precision,
  chargemax double precision,
  debitnominal double precision,
  milieurecepteur text,
  zonesensible text,
  reglementation text,
  exploitant text,
  maitreouvrage text,
  serviceinstructeur text,
  autosurveillance boolean,
  conformite boolean,
  traitementrequis text,
  modetraitement text,
  xrejet double precision,
  yrejet double precision,
  projectionrejet integer,
  traitementboues text,
  destinationboues text,
  populationraccordee integer,
  longueurreseau double precision,
  commentaire text
);
