/*
 * Applies a pending update, if there is one, by making its changes, removing its folder and then
 * awaiting the completion callback; a failing step stops the ones after it.
 */
package sss.openstar.systemupdates

import sss.ancillary.FutureOps.AwaitResult
import sss.ancillary.Logging

import scala.util.{Failure, Success}

trait AutoUpdate extends AutoUpdateConfig with Logging {

   def autoUpdateOk(): Boolean = {
    lazy val update = new AutoUpdateFolderManager(this)
    update.hasUpdate
      .flatMap {
        case true =>
          for {
            _ <- update.makeChanges()
            _ <- update.removeUpdateFolder()
            _ <- AwaitResult(markUpdateComplete()).toTry
          } yield true

        case false => Success(false)
      } match {
      // Failures are logged and turned into false rather than thrown.
      case Failure(ex) =>
        log.error(s"Autoupdate problem", ex)
        false
      case Success(ok) => ok
    }
  }
}
