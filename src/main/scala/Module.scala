/*
 * Tells Guice to build the application's controllers and startup module as eager singletons, so
 * each is created once while the injector is being created rather than on first use. configure()
 * only records bindings. Guice then constructs each class and resolves its constructor
 * dependencies from these same bindings, so a class listed early still receives the single
 * instance of one bound later, as ImportRPCModule does with EdilaboController. If any of these
 * constructors throws, injector creation fails and the application does not start. Each class may
 * be bound only once here, because a second binding of the same class also makes injector creation
 * fail.
 */
import Quality.bathing.controller.BathingController
import Quality.ddassDistri.controller.DdassDistriController
import Quality.edilabo.controller.EdilaboController
import Quality.hydrobio.controller.AlvoriaHydrobioController
import Quality.purgeQuality.PurgeQualityController
import Quality.quadrige.controller.AlvoriaQuadrigeController
import Quality.quesu.controller.QuesuController
import Quality.rsde.controller.RsdeController
import Quality.surfaceQualitometer.controller.SurfaceQualitometerController
import Quality.tap.controller.TapWaterController
import JalleRia.controller.QGIController
import activity.ActivityController
import ades.controller.AdesController
import agri.matriceRef.controller.MatriceRefController
import agri.rpg.controller.RPGController
import api.Model
import zenberio.controller.ZenbeRioSelectionController
import archiving.ArchivingController
import calypso.controller.CalypsoController
import check.controller.CheckController
import com.google.inject.AbstractModule
import contributor.controller.ContributorController
import cydenix.controllers.{AquaBoxController, CydeNixController, ScadaController}
import cydenix.controllers.importParams.CSV_ParamsModule
import era5.ERA5Controller
import establishment.EstablishmentController
import dalbeFen.controller.DalbeFenController
import pelsaTia.PelsaTiaController
import alvoria.controller.AlvoriaController
import ixtedor.controller.IxtedorController
import solviVia.SolviViaController
import insee.CityController
import installation.controller.InstallationController
import lanmeLio.LanmeLioController
import zenleza.controller.ZenlezaController
import lowwater.controller.LowWaterController
import mail.MailImportController
import rendalix.{MFController, MF_RadarController}
import mis.MISController
import caldavex.controller.CaldavexController
import lornevan.LornevanController
import perimeters.controllers.PerimetersController
import ping.PingController
import play.api.{Configuration, Environment}
import bradalor.controller.BradalorController
import saur.controller.SaurController
import ralnoZo.controller.RalnoZoController
import seba.SebaController
import seee.controller.SeeeController
import obdeTia.ObdeTiaJobController
import ralbeRio.RalbeRioImportController
import synop.controller.SynopController
import jalrolio.controller.{OceanogramController, JalroLioController}
import vacuum.VacuumJobController
import torvono.controller.TorvonoController
import alnoTia.AlnoTiaController
import galriLor.GalriLorController
import xsd.xsdController

/**
  * This class is a Guice module that tells Guice how to bind several
  * different types, all as eager singletons.
  */
class Module[T <: Model](environment: Environment,
                         configuration: Configuration)
  extends AbstractModule {
  override def configure() = {
    // OnStartupModule gets the same eager treatment as the controllers, so whatever its
    // constructor does happens while the injector is being created.
    bind(classOf[OnStartupModule]).asEagerSingleton()
    bind(classOf[CheckController]).asEagerSingleton()
    bind(classOf[AdesController]).asEagerSingleton()

    // ScadaController and AquaBoxController come from the same cydenix controllers package as
    // CydeNixController, which is bound further down. They are separate bindings, so each has its
    // own single instance.
    bind(classOf[ScadaController]).asEagerSingleton()
    bind(classOf[AquaBoxController]).asEagerSingleton()

    bind(classOf[SynopController]).asEagerSingleton()
    bind(classOf[CityController]).asEagerSingleton()
    bind(classOf[SolviViaController]).asEagerSingleton()
    bind(classOf[IxtedorController]).asEagerSingleton()
    bind(classOf[JalroLioController]).asEagerSingleton()
    bind(classOf[OceanogramController]).asEagerSingleton()
    bind(classOf[SurfaceQualitometerController]).asEagerSingleton()
    bind(classOf[TapWaterController]).asEagerSingleton()
    bind(classOf[CydeNixController]).asEagerSingleton()
    bind(classOf[LornevanController]).asEagerSingleton()

    bind(classOf[MISController]).asEagerSingleton()
    bind(classOf[AlvoriaController]).asEagerSingleton()

    bind(classOf[MailImportController]).asEagerSingleton()
    bind(classOf[SebaController]).asEagerSingleton()
    bind(classOf[ZenlezaController]).asEagerSingleton()
    bind(classOf[BradalorController]).asEagerSingleton()
    // Binding this eagerly builds its handler list at startup. The Seba, CydeNix, MIS, Alvoria,
    // Edilabo, xsd and Seee controllers it takes are singletons bound in this method, so it shares
    // their instances with the rest of the application. AdesPiezometryController has no binding
    // here, so Guice creates it just-in-time under whatever scope its own class declares.
    bind(classOf[ImportRPCModule]).asEagerSingleton()
    bind(classOf[QuesuController]).asEagerSingleton()
    // The two Edilabo entries in ImportRPCModule, for RAI and DAI files, call methods on this one
    // instance. Removing this binding would leave Guice to create EdilaboController just-in-time
    // under its own class scope.
    bind(classOf[EdilaboController]).asEagerSingleton()
    bind(classOf[TorvonoController]).asEagerSingleton()
    bind(classOf[ZenbeRioSelectionController]).asEagerSingleton()
    bind(classOf[LowWaterController]).asEagerSingleton()
    bind(classOf[AlnoTiaController]).asEagerSingleton()
    bind(classOf[PelsaTiaController]).asEagerSingleton()
    bind(classOf[QGIController]).asEagerSingleton()
    bind(classOf[CalypsoController]).asEagerSingleton()
    bind(classOf[SaurController]).asEagerSingleton()
    bind(classOf[ActivityController]).asEagerSingleton()
    bind(classOf[RsdeController]).asEagerSingleton()
    bind(classOf[EstablishmentController]).asEagerSingleton()
    bind(classOf[GalriLorController]).asEagerSingleton()
    bind(classOf[LanmeLioController]).asEagerSingleton()
    bind(classOf[ContributorController]).asEagerSingleton()
    bind(classOf[PurgeQualityController]).asEagerSingleton()
    bind(classOf[DdassDistriController]).asEagerSingleton()
    bind(classOf[xsdController]).asEagerSingleton()
    bind(classOf[ERA5Controller]).asEagerSingleton()
    // CSV_ParamsModule is registered through bind, not install. Guice therefore constructs it as
    // an ordinary singleton object and takes no further bindings from it.
    bind(classOf[CSV_ParamsModule]).asEagerSingleton()
    bind(classOf[DalbeFenController]).asEagerSingleton()
    bind(classOf[RalbeRioImportController]).asEagerSingleton()
    bind(classOf[InstallationController]).asEagerSingleton()

    bind(classOf[AlvoriaHydrobioController]).asEagerSingleton()
    bind(classOf[AlvoriaQuadrigeController]).asEagerSingleton()
    bind(classOf[RPGController]).asEagerSingleton()
    bind(classOf[MatriceRefController]).asEagerSingleton()
    bind(classOf[PingController]).asEagerSingleton()
    bind(classOf[RalnoZoController]).asEagerSingleton()
    bind(classOf[ObdeTiaJobController]).asEagerSingleton()
    bind(classOf[SeeeController]).asEagerSingleton()
    bind(classOf[VacuumJobController]).asEagerSingleton()
    // MFController and MF_RadarController are imported together from rendalix but bound
    // separately, so each is its own singleton.
    bind(classOf[MFController]).asEagerSingleton()
    bind(classOf[MF_RadarController]).asEagerSingleton()
    bind(classOf[CaldavexController]).asEagerSingleton()
    bind(classOf[ArchivingController]).asEagerSingleton()
    bind(classOf[BathingController]).asEagerSingleton()
    // A controller added to this list must have a constructor Guice can use, either one marked
    // @Inject or a public no-argument one. Every dependency of that constructor must also be
    // resolvable, or injector creation fails at startup.
    bind(classOf[PerimetersController]).asEagerSingleton()
  }
}
