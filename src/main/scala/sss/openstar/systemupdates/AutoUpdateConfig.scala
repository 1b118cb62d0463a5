/*
 * Settings for automatic updates: the implementer supplies two root paths and a completion
 * callback, and the lib, bin, update and backup folders are derived from these.
 */
package sss.openstar.systemupdates

import java.nio.file.Path

import scala.concurrent.Future

trait AutoUpdateConfig {

  type MarkUpdateComplete = () => Future[Unit]

  val rootAutoUpdateFolder: Path
  val rootTargetFolder: Path

  /**
   * Lazy so that the abstract roots and the names below are already set when first used; for
   * example, root /app gives /app/lib.
   */
  lazy val libFolder: Path = rootTargetFolder.resolve(libFolderName)
  lazy val binFolder: Path = rootTargetFolder.resolve(binFolderName)
  val libFolderName: String = "lib"
  val binFolderName: String = "bin"
  val markUpdateComplete: MarkUpdateComplete

  lazy val folderContainingAutoUpdates: Path = rootAutoUpdateFolder.resolve("autoupdates")
  lazy val updateBackupFolderPath: Path = rootAutoUpdateFolder.resolve("backup")
}
