/*
 * Exercises the self-update path on one unstarted node. An update proposal row is inserted for the
 * system ledger, and the monitor actor downloads the zip from a local HTTP server, signs the
 * proposal, prepares the update and exits. AutoUpdate then applies the staged zip at the next
 * start. The tracker's last entry moves from PreparedForProposal to CompletedProposal, and the
 * other tests check that out-of-order completion, a checksum mismatch and an unreadable zip are
 * refused or left in place. All tests share one actor system and one lazily bound HTTP server.
 */
package sss.openstar.systemupdates

import akka.actor.{ActorSystem, PoisonPill, Props}
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.{HttpEntity, HttpResponse}
import akka.testkit.{TestKit, TestProbe}
import com.typesafe.config.ConfigFactory
import org.scalatest.BeforeAndAfterAll
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import sss.db.ops.DbOps.DbRunOps
import sss.openstar.TestNodes.{freePort, node}
import sss.openstar.hash.Digest32
import sss.openstar.network.MessageEventBus
import sss.openstar.schemamigration.SqlSchemaNames.{ColumnNames => col, TableNames}
import sss.openstar.systemledger.SystemService.UpdateProposal
import sss.openstar.systemledger.SystemServiceQuery
import sss.openstar.systemupdates.SystemUpdateTracker._
import sss.openstar.{MessageKeys, Node, UniqueNodeIdentifier}

import java.io.ByteArrayOutputStream
import java.nio.file.{Files, Path}
import java.security.MessageDigest
import java.util.zip.{ZipEntry, ZipOutputStream}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

class SystemUpdateSpec extends AnyWordSpec with Matchers with BeforeAndAfterAll {

  private implicit val system: ActorSystem = ActorSystem("updates", ConfigFactory.empty())

  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  /**
   * An in-memory zip with one entry, bin/start.sh, whose contents the applied update must leave in
   * the bin folder.
   */
  private val zip: Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    val out = new ZipOutputStream(bytes)
    out.putNextEntry(new ZipEntry("bin/start.sh"))
    out.write("echo updated".getBytes)
    out.close()
    bytes.toByteArray
  }
  /**
   * SHA-256 of the exact zip bytes served; the proposal carries it so the download can be checked.
   */
  private val sha256 = Digest32(MessageDigest.getInstance("SHA-256").digest(zip))

  /**
   * Lazy, so the server binds only when a test first needs the url; every request, whatever its
   * path, gets the zip.
   */
  private lazy val url = {
    val binding = await(Http().newServerAt("127.0.0.1", 0).bindSync(_ => HttpResponse(entity = HttpEntity(zip))))
    s"http://127.0.0.1:${binding.localAddress.getPort}/update.zip"
  }

  /** A node's parts, not started, over a migrated schema; the system ledger owned by alice. */
  private def migratedNode(): Node = {
    val alice = node("alice", freePort(), 0, Seq("alice"))
    alice.migrateSqlSchema()
    alice.initializeLedgerOwners(Seq("alice"), MessageKeys.SystemLedger).get
    // Creates lib and bin under the update root and puts old.jar in lib, so the tests can see what
    // is backed up and what is replaced.
    Seq("lib", "bin").foreach(f => Files.createDirectories(alice.autoUpdate.rootTargetFolder.resolve(f)))
    Files.writeString(alice.autoUpdate.libFolder.resolve("old.jar"), "old")
    alice
  }

  private def insertProposal(alice: Node): Unit = {
    import alice.db
    db.table(TableNames.systemProposalTableName).insert(Map(
      col.updateIdentifierCol -> "update-1", col.downloadUrlCol -> url, col.digestCol -> sha256.digest)).dbRunSyncGet
  }

  /** Runs the monitor on alice's parts until it exits for the update. */
  private def monitorUntilExit(alice: Node, query: SystemServiceQuery): Unit = {
    val exits = TestProbe()
    system.actorOf(Props(new SystemUpdateMonitorActor(alice.tracker, () => alice.currentBlockHeight(),
      () => alice.systemLedgerOwners(), query, 500.millis)(
      new MessageEventBus(system.eventStream), alice.sendTx, alice.nodeIdentity, alice.db) {
      // Instead of ending the JVM, the overridden exit reports to the probe and stops the actor,
      // so the test goes on.
      override def systemExit(): Unit = {
        exits.ref ! "exit"
        self ! PoisonPill
      }
    }))
    exits.expectMsg(30.seconds, "exit")
  }

  "An update proposal on the system ledger" should {
    "be downloaded, signed, prepared and copied for the next start, which applies it" in {
      val alice = migratedNode()
      insertProposal(alice)
      monitorUntilExit(alice, alice.systemServiceQuery)

      // After the monitor exits, alice has signed the proposal, the tracker holds it as prepared
      // and the zip waits in the auto-update folder.
      await(alice.systemServiceQuery.getSignatories("update-1")) shouldBe Seq("alice")
      await(alice.tracker.findLast()) shouldBe PreparedForProposal("update-1", url, sha256)
      Files.exists(alice.autoUpdate.folderContainingAutoUpdates.resolve("system-update.zip")) shouldBe true

      // Applying at start replaces bin, keeps the old lib and bin in the backup folder, clears
      // old.jar from lib, removes the staging folder and marks the proposal complete.
      alice.autoUpdate.autoUpdateOk() shouldBe true
      Files.readString(alice.autoUpdate.binFolder.resolve("start.sh")) shouldBe "echo updated"
      Files.exists(alice.autoUpdate.updateBackupFolderPath.resolve("lib/old.jar")) shouldBe true
      Files.isDirectory(alice.autoUpdate.updateBackupFolderPath.resolve("bin")) shouldBe true
      Files.exists(alice.autoUpdate.libFolder.resolve("old.jar")) shouldBe false
      Files.exists(alice.autoUpdate.folderContainingAutoUpdates) shouldBe false
      await(alice.tracker.findLast()) shouldBe CompletedProposal("update-1", url, sha256)
    }

    "still be signed when looking up its signatories fails once" in {
      val alice = migratedNode()
      insertProposal(alice)
      // Counts lookups so that only the first one fails; the monitor must retry and still sign.
      var lookups = 0
      monitorUntilExit(alice, new SystemServiceQuery(alice.ownerLedger)(alice.db) {
        override def getSignatories(uniqueProposalId: String): Future[Seq[UniqueNodeIdentifier]] = {
          lookups += 1
          if (lookups == 1) Future.failed(new IllegalStateException("lookup failed"))
          else super.getSignatories(uniqueProposalId)
        }
      })
      await(alice.systemServiceQuery.getSignatories("update-1")) shouldBe Seq("alice")
    }
  }

  "The update tracker" should {
    "not mark an update complete unless the last proposal is prepared" in {
      val alice = migratedNode()
      await(alice.tracker.note(UpdateProposal("update-1", url, sha256)))
      // The proposal was only noted, never downloaded or prepared, so completing it must be
      // refused.
      an[IllegalStateException] should be thrownBy await(alice.tracker.setLastCompleted())
    }

    "drop a proposal whose download does not match its checksum, row and download" in {
      val alice = migratedNode()
      // The checksum here is not the zip's SHA-256, so download fails, and both the tracker row
      // and the downloaded folder are gone.
      val noted = await(alice.tracker.note(UpdateProposal("update-1", url, Digest32(new Array[Byte](32)))))
      an[IllegalStateException] should be thrownBy await(alice.tracker.download(noted))
      await(alice.tracker.findLast()) shouldBe NoUpdates
      Files.exists(alice.tracker.updateDestinationPath.resolve("update-1")) shouldBe false
    }
  }

  "AutoUpdate at start" should {
    "give false and keep the update when it cannot extract it" in {
      val alice = migratedNode()
      val updates: Path = alice.autoUpdate.folderContainingAutoUpdates
      Files.createDirectories(updates)
      // A file with the update's name that is not a zip: autoUpdateOk gives false and the file
      // stays where it is.
      Files.writeString(updates.resolve("system-update.zip"), "not a zip")
      alice.autoUpdate.autoUpdateOk() shouldBe false
      Files.exists(updates.resolve("system-update.zip")) shouldBe true
    }
  }
}
