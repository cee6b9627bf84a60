/*
 * Lists the three data-type constants and rounds optional measures to two decimals.
 */
package util

import ixtedor.constant.IxtedorConstants

object IxtedorUtils {
  def getListOfDataTypes: Seq[String] = Seq(
    IxtedorConstants.DATA_TYPE_VALIDATE,
    IxtedorConstants.DATA_TYPE_DATA,
    IxtedorConstants.DATA_TYPE_BRUTE
  )

  def getArroundMeasure(measure: Option[Double]): Option[Double] = {
    // Rounds half-up through BigDecimal, so Some(2.345) gives Some(2.35), and None stays None.
    measure.map(BigDecimal(_).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble)
  }
}
