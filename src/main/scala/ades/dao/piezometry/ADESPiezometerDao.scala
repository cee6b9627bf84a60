/*
 * Contract for importing one ADES piezometer under a BSS identity, returning an Int; Guice binds
 * AnormADESPiezometerDao when no other binding exists.
 */
package ades.dao.piezometry

import ades.controller.AdesFilter
import ades.domain.piezometry.AdesPiezometer
import ades.model.Bss
import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormADESPiezometerDao])
trait ADESPiezometerDao {
  def importAdesPiezometer(piezo: AdesPiezometer, bss: Bss, user: Option[String] = None, filters: AdesFilter, jobExecutionId: Long): Int
}
