package sss.openstar.actor

trait SystemPanic {

  /** Ends the process. */
  def systemExit(): Unit = sys.exit(-1)
}
