// Stand-in for the maker's library fr.aquasys (not available): the quality parameters' referential.
package fr.aquasys.daeau.referentials.parameter.itf

import com.google.inject.ImplementedBy
import javax.inject.{Inject, Singleton}
import play.api.db.Database

@ImplementedBy(classOf[AnormParameterDao])
trait ParameterDao

@Singleton
class AnormParameterDao @Inject()(database: Database) extends ParameterDao
