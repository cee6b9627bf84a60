// Stand-in for the maker's library fr.aquasys (not available): routing keys of the other services.
package fr.aquasys.rabbitmq.api.constant

object JobRouting {
  val JOB_EXECUTION_COMPLETE: String = "job.execution.complete"
}

object MailRouting {
  val MAIL_SEND: String = "mail.send"
}

object PiezometryRouting {
  val PIEZOMETER_MEASURE_LAST_READ: String = "rpc.piezometry.measure.last.read"
}

object CmsRouting {
  val CMS_CREATE: String = "rpc.cms.create"
}
