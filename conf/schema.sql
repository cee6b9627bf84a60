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

-- Issue 6: the activities (NAF codes) of the referential, read and written by fr.aquasys referentials.activity.
CREATE TABLE IF NOT EXISTS activites (
  codeactivite text PRIMARY KEY,
  categorieactivite integer,
  libelle text,
  codeactivitehisto text,
  libellehisto text
);

-- Issue 3: measure imports from logger and office files (quavoTro, SEBA, SAUR, Torvono, Lornevan, MIS, Calypso).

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
  qualification text,
  statut text,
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

-- issue 8: hydrometry and weather from web services (G1–G10)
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
