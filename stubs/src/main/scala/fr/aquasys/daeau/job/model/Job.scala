// Stand-in for the maker's library fr.aquasys (not available): a job as the archiving job reads it.
package fr.aquasys.daeau.job.model

/** A row of `jobs`: its id and, for archiving, the directory its parameters name. */
case class Job(id: Int, parameters: Option[String])
