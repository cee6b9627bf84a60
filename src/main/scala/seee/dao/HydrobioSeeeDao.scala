/*
 * Declares lookups that return SEEE taxon data for a support and a code; Guice injects
 * AnormHydrobioSeeeDao when no other binding is given.
 */
package seee.dao

import com.google.inject.ImplementedBy
import seee.domain.SeeeData

/**
 * Data Access Object used to retrieve SEEE data about hydrobiological indices.
 */
@ImplementedBy(classOf[AnormHydrobioSeeeDao])
trait HydrobioSeeeDao {

  def getTaxonsI2M2ByQualito(support: Int, code: Int): Seq[SeeeData]

  def getTaxonsIBDByQualito(support: Int, code: Int): Seq[SeeeData]

  def getTaxonsIBMRByQualito(support: Int, code: Int): Seq[SeeeData]

  /**
   * Unlike the other lookups, this one takes the code as a String.
   */
  def getTaxons(support: Int, code: String): Seq[SeeeData]

  def getTaxonsByQualito(support: Int, code: Int): Seq[SeeeData]

  def getTaxonsODInvertebresByQualito(support: Int, code: Int): Seq[SeeeData]
}
