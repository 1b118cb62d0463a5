/*
 * Tracks system update proposals in a database table as they move from noted to downloaded,
 * prepared-for and completed, storing each stage as a status byte. note inserts a proposal;
 * download then fetches its zip into a folder named by the proposal id, checks the digest and
 * advances the row, or removes both row and folder on failure. setPrepared and setLastCompleted
 * advance the status later. The find methods treat the row with the highest id as the newest.
 * copyToAutoUpdateFolder moves downloaded files into place and clears that folder if the copy
 * fails.
 */
package sss.openstar.systemupdates

import akka.actor.ActorSystem
import akka.http.scaladsl.model.Uri
import sss.ancillary.Logging
import sss.db._
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.hash.Digest32
import sss.openstar.schemamigration.SqlSchemaNames
import sss.openstar.schemamigration.SqlSchemaNames.{ColumnNames, TableNames}
import sss.openstar.systemledger.SystemService.UpdateProposal
import sss.openstar.util.FileUtils

import java.nio.file.{Files, Path}
import scala.concurrent.Future
import scala.util.{Failure, Try}

object SystemUpdateTracker {

  sealed trait SystemUpdate
  case object NoUpdates extends SystemUpdate

  sealed trait UpdateProposalStatus extends SystemUpdate {
    val uniqueProposalId: String
    val url: String
    val checksum: Digest32
  }

  case class NotedProposal(override val uniqueProposalId: String,
                           override val url: String,
                           override val checksum: Digest32) extends UpdateProposalStatus {

  }
  case class DownloadedProposal(override val uniqueProposalId: String,
                                override val url: String,
                                override val checksum: Digest32) extends UpdateProposalStatus {
  }

  case class PreparedForProposal(override val uniqueProposalId: String,
                                 override val url: String,
                                 override val checksum: Digest32) extends UpdateProposalStatus {
  }

  case class CompletedProposal(override val uniqueProposalId: String,
                               override val url: String,
                               override val checksum: Digest32) extends UpdateProposalStatus {
  }

  /**
   * Status codes stored in the prep-status column; toUpdateProposalStatus decodes them, so these
   * values must stay in step with rows already written.
   */
  private val noted = 0.toByte
  private val downloaded = 1.toByte
  private val preparedFor = 2.toByte
  private val completed = 3.toByte

  /**
   * Builds the matching status case class from a row; an unknown status byte, such as 7, throws
   * IllegalStateException instead of being skipped.
   */
  def toUpdateProposalStatus(row: Row): UpdateProposalStatus = {
    val pId = row.string(ColumnNames.updateIdentifierCol)
    val url = row.string(ColumnNames.downloadUrlCol)
    val digest = Digest32(row.arrayByte(ColumnNames.digestCol))
    row.byte(ColumnNames.updatePrepStatusCol) match {
      case `noted` => NotedProposal(pId, url, digest)
      case `downloaded` => DownloadedProposal(pId, url, digest)
      case `preparedFor` => PreparedForProposal(pId, url, digest)
      case `completed` => CompletedProposal(pId, url, digest)
      case x => throw new IllegalStateException(s"Invalid SystemUpdateStatus column value: $x")
    }
  }

  /**
   * The require throws IllegalArgumentException when the row's status is not completed;
   * findLastCompleted filters on that status first, so the check holds there.
   */
  def toCompletedProposalStatus(row: Row): CompletedProposal = {
    val completedProposal = toUpdateProposalStatus(row)
    require(completedProposal.isInstanceOf[CompletedProposal],
      s"$completedProposal should be an instance of CompletedProposal")
    completedProposal.asInstanceOf[CompletedProposal]
  }
}

class SystemUpdateTracker(
                           downloadUpdate: DownloadUpdate,
                           autoUpdateFolder: Path,
                           updateDestinationFolder: String)(implicit db: Db) extends Logging {

  import SqlSchemaNames.{ColumnNames => col}
  import SystemUpdateTracker._

  lazy private val table = db.table(TableNames.systemUpdateTableName)
  lazy private val erasTable = db.table(TableNames.systemEraTableName)
  lazy val updateDestinationPath = Path.of(updateDestinationFolder)

  /**
   * The cast is sound because the row was just written with the noted byte.
   */
  def note(newProposal: UpdateProposal): Future[NotedProposal] = {
    import db.asyncRunContext.ec
    table.insert(Map(
      col.updateIdentifierCol -> newProposal.uniqueUpdateIdentifier,
      col.downloadUrlCol -> newProposal.url,
      col.digestCol -> newProposal.checksum.digest,
      col.updatePrepStatusCol -> noted
    )).dbRun()
      .map(toUpdateProposalStatus(_).asInstanceOf[NotedProposal])
  }

  def download(newProposal: NotedProposal)(implicit ac: ActorSystem): Future[DownloadedProposal] = {
    import db.asyncRunContext.ec

    val downloadPath: Path =
      updateDestinationPath.resolve(newProposal.uniqueProposalId)

    // This runs synchronously, so a filesystem error throws before any Future exists and skips the
    // cleanup below.
    Files.createDirectories(downloadPath)

    val pathToDownloadFile = downloadPath.resolve("system-update.zip")
    downloadUpdate.download(Uri(newProposal.url), pathToDownloadFile).flatMap {
      // Only a digest equal to the proposal's checksum advances the row to downloaded; any other
      // digest fails the future.
      case digest if digest == newProposal.checksum =>
        updateStatus[DownloadedProposal](newProposal.uniqueProposalId, downloaded)
      case _ => Future.failed(new IllegalStateException("Checksum mismatch"))
    }.andThen {
      // Any failure (download, checksum or status update) deletes the row and the proposal folder,
      // so a retry must start again with note. andThen still returns the original failure to the
      // caller.
      case Failure(x) =>
        log.info(s"Problem with download of auto update ", x)
        delete(newProposal.uniqueProposalId)
        deleteDownloads(newProposal.uniqueProposalId)
    }
  }

  private[systemupdates] def deleteDownloads(proposalId: String): Unit = {
    FileUtils.deleteAll(updateDestinationPath.resolve(proposalId))
  }

  private def delete(proposalId: String): Int = {
    table.delete(where(col.updateIdentifierCol -> proposalId)).dbRunSyncGet
  }

  /**
   * Loads the row by proposal id, replaces only the status and writes it back. rows.head throws
   * when no row has that id, which fails the future. The cast to T is unchecked, so callers must
   * pass the byte that matches T.
   */
  private def updateStatus[T <: UpdateProposalStatus](proposalId: String, newStatus: Byte): Future[T] = {
    (for {
      rows <- table filter where(col.updateIdentifierCol -> proposalId)
      newRow = rows.head.asMap + (col.updatePrepStatusCol -> newStatus)
      updatedRow <- table.updateRow(newRow).map(toUpdateProposalStatus)
    } yield updatedRow).dbRun().asInstanceOf[Future[T]]
  }

  def setPrepared(newProposalId: String): Future[PreparedForProposal] = {
    updateStatus[PreparedForProposal](newProposalId, preparedFor)
  }

  private def setCompleted(newProposalId: String): Future[Unit] = {
    import db.asyncRunContext.ec
    updateStatus[CompletedProposal](newProposalId, completed).map(_ => ())
  }

  /**
   * Succeeds only when the newest row is PreparedForProposal; NoUpdates or any other stage fails
   * with IllegalStateException.
   */
  def setLastCompleted(): Future[Unit] = {
    import db.asyncRunContext.ec
    findLast().flatMap {
      case PreparedForProposal(uniqueProposalId, url, checksum) =>
        setCompleted(uniqueProposalId)

      case x => Future.failed(new IllegalStateException(s"Expected PreparedForProposal, got $x"))
    }
  }

  /**
   * Reads every row in ascending id order and keeps the last, so the most recently inserted
   * proposal wins; an empty table gives NoUpdates.
   */
  def findLast(): Future[SystemUpdate] = {

    (for {
      rows <- table.map(row => row, where.orderAsc(ColumnNames.idCol))
      lastStatus = rows.lastOption map toUpdateProposalStatus getOrElse NoUpdates
    } yield lastStatus)
      .dbRun()
  }

  /**
   * Uses the same ordering restricted to completed rows, giving None when no proposal has
   * completed.
   */
  def findLastCompleted(): Future[Option[CompletedProposal]] = {

    (for {
      rows <- table.filter(
        where(col.updatePrepStatusCol -> completed).orderAsc(col.idCol))
      lastCompleted = rows.lastOption map toCompletedProposalStatus
    } yield lastCompleted).dbRun()
  }

  /**
   * Era ids come back in ascending id order.
   */
  def listSupportedEras: Future[Seq[String]] = {
    erasTable.map(_.string(col.eraIdCol),
      where.orderAsc(col.idCol)).dbRun()
  }

  /**
   * Returns true when the copy succeeds. On failure it deletes the auto-update folder's contents
   * so no partial copy remains, then returns false.
   */
  def copyToAutoUpdateFolder(uniqueProposalId: String): Boolean = {
    val downloadPath: Path =
      updateDestinationPath.resolve(uniqueProposalId)

    Try {
      FileUtils.copyFolderContents(downloadPath, autoUpdateFolder, Seq())
    }.recoverWith {
      case t: Throwable =>
        log.warn(s"Failed to copy to $autoUpdateFolder", t)
        FileUtils.deleteContents(autoUpdateFolder)
        Failure(t)

    }.isSuccess
  }
}
