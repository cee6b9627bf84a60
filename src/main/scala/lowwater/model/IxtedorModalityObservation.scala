/*
 * Holds one station observation; all fields except the Double station code are optional,
 * defaulting to None.
 */
package lowwater.model

import org.joda.time.DateTime

case class IxtedorModalityObservation (
    codestation: Double,
    dateobservation: Option[DateTime] = None,
    typeobservation: Option[Int] = None,
    codeobservation: Option[String] = None,
    commentaire: Option[String] = None,
    loginmaj: Option[Int] = None,
    datemaj: Option[DateTime] = None
)
