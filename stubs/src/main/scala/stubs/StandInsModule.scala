// Starts the stand-ins for the maker's other services (see README), beside the project's Module.
package stubs

import com.google.inject.AbstractModule

class StandInsModule extends AbstractModule {
  override def configure(): Unit = {
    bind(classOf[PiezometryService]).asEagerSingleton()
    bind(classOf[CmsService]).asEagerSingleton()
  }
}
