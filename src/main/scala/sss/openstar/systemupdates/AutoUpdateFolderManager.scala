package sss.openstar.systemupdates

import java.io.File
import java.nio.file.Path

import net.lingala.zip4j.ZipFile
import sss.ancillary.Logging
import sss.openstar.util.FileUtils

import scala.util.Try

case class AutoUpdateFolderManager(autoUpdateConfig: AutoUpdateConfig) extends Logging {

  val updateFolderAsFile: File = autoUpdateConfig.folderContainingAutoUpdates.toFile

  /**
    * Return true if there is an update
    */
  val hasUpdate: Try[Boolean] = Try {
    // The exists and isDirectory checks come first because File.list() returns null for a missing
    // path or a plain file. This val is computed once, at construction.
    updateFolderAsFile.exists && updateFolderAsFile.isDirectory && updateFolderAsFile.list().nonEmpty
  }

  /**
    * Back up the lib and bin folders, then extract the first file found in
    * the auto update folder into the root target folder.
    */
  def makeChanges(): Try[Unit] = {

    // The lib backup runs first. If it fails, bin is left untouched and nothing is extracted.
    backupFolder(autoUpdateConfig.libFolder)
      .flatMap(_ => backupFolder(autoUpdateConfig.binFolder)
        .map { _ =>
          // An empty update folder makes head throw after both folders are already backed up and
          // emptied. Try.map turns this into a Failure.
          val updateZip = autoUpdateConfig.folderContainingAutoUpdates.toFile.listFiles().head
          new ZipFile(updateZip)
            .extractAll(autoUpdateConfig.rootTargetFolder.toFile.toString)
          log.info(s"update exists ${updateFolderAsFile.exists()}")

        })
  }

  def removeUpdateFolder(): Try[Unit] = Try {
    FileUtils.deleteAll(autoUpdateConfig.folderContainingAutoUpdates)
  }

  /**
    * Copy the folder into the backup folder, replacing any older backup of it,
    * then empty the original folder.
    */
  def backupFolder(folder: Path): Try[Unit] = Try {
    // Any previous backup is removed first, so the new copy does not merge with stale files.
    val oldBackFolder = autoUpdateConfig.updateBackupFolderPath.resolve(FileUtils.pathLast(folder))
    val deleteOld = FileUtils.deleteAll(oldBackFolder)
    FileUtils.copyFolder(folder, autoUpdateConfig.updateBackupFolderPath)
    val remove = FileUtils.deleteContents(folder)

    log.info(s"$folder was deleted? $remove")
    log.info(s"$oldBackFolder was deleted? $deleteOld")
  }

}
