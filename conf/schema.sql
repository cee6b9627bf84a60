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
