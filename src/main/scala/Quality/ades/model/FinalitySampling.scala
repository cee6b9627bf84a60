/*
 * Record tying a sample id and finality text to a qualitometer id.
 */
package Quality.ades.model

case class FinalitySampling(sampleId: Double, finality: String, qualitometerId: Double)
