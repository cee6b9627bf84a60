/*
 * Each test drives the running engine through Engine's helpers and checks what a job leaves
 * behind: an unknown key under a known topic completes with an empty journal, a non-numeric
 * jobExecutionId gives no completion, and a failing job journals exactly one error.
 */
package engine

import fr.aquasys.rabbitmq.api.constant.IntegrationEngineRouting._
import fr.aquasys.rabbitmq.api.constant.JobRouting
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

/** The rules every job rests on: dispatch by routing key, the jobExecutionId check, the completion signal. */
class MessagingTest {
  import Engine._

  @Test def unknownKeyUnderATopicIsDroppedAndCompleted(): Unit = {
    val execution = newExecution()
    runJob("integration.check.unknown", execution)
    assertEquals(Seq.empty, journal(execution))
  }

  @Test def messageWithoutJobExecutionIdRunsNothing(): Unit = {
    val completions = new Listener(JobRouting.JOB_EXECUTION_COMPLETE)
    try {
      // A private Listener is needed here because there is no execution for runJob to wait on.
      publish(JOB_PURGE_PROCESS, Json.obj("jobExecutionId" -> "not a number"))
      // Any completion within 5 s fails this check, including one from another job.
      assertEquals(None, completions.next(5))
    } finally completions.close()
  }

  @Test def failingJobIsJournaledAndCompleted(): Unit = {
    val execution = newExecution()
    runJob(INTEGRATION_CHECK_PIEZO, execution, "emails" -> Seq("alert@example.org"), "parameters" -> Seq("not an id"),
      "dataTypes" -> Seq("-1"))
    assertEquals(Seq(("error", "For input string: \"not an id\"")), journal(execution))
  }
}
