package Quality.hydrobio.model

object FishObsAlvoria  {

}
