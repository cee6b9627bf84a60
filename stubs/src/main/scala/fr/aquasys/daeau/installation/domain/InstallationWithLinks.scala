// Stand-in for the maker's library fr.aquasys (not available): an installation as the installations DAO reads and
// writes it (table aep_installations); installationType: 0 borehole, 8 surface intake, 14 treatment plant.
package fr.aquasys.daeau.installation.domain

case class InstallationWithLinks(id: Option[Int], code: Option[String], name: Option[String], installationType: Option[Int],
                                 x: Option[Double] = None, y: Option[Double] = None, townCode: Option[String] = None,
                                 jobExecutionId: Option[Int] = None)
