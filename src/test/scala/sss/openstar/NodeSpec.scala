/*
 * Starts real nodes from config in one JVM and checks the events they publish: a lone node leads
 * its chain and ends its startup hooks, two nodes agree on one leader once the follower reports
 * Synchronized, and Send rejects an unknown message code. Each test subscribes probes to the
 * node's message event bus before startNode, so no early event is missed. The actor systems are
 * shut down in finally, freeing ports and threads even when an expectation fails.
 */
package sss.openstar

import akka.testkit.{TestKit, TestProbe}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import sss.openstar.StartupHooks.HookDone
import sss.openstar.TestNodes.{freePort, node}
import sss.openstar.block.Synchronized
import sss.openstar.chains.QuorumFollowersSyncedMonitor.BlockChainReady
import sss.openstar.controller.Send
import sss.openstar.network.MessageEventBus.IncomingMessage

import scala.concurrent.duration.DurationInt

class NodeSpec extends AnyWordSpec with Matchers {

  private def probeOn(started: Node, classes: Class[_]*): TestProbe = {
    val probe = TestProbe()(started.actorSystem)
    classes.foreach(c => started.messageEventBus.subscribe(c)(probe.ref))
    probe
  }

  "A node started from its config" should {
    "lead its chain, claim the ledger it owns and end its startup hooks" in {
      val port = freePort()
      val alice = node("alice", port, port, Seq("alice"))
      // HookDone is an object, so its runtime class is taken with getClass rather than classOf.
      val probe = probeOn(alice, classOf[BlockChainReady], HookDone.getClass)
      try {
        alice.startNode()
        probe.expectMsg(30.seconds, BlockChainReady(1, "alice"))
        probe.expectMsg(30.seconds, HookDone)
        alice.systemLedgerOwners() shouldBe Set("alice")
        alice.currentBlockHeight() shouldBe 1
      } finally TestKit.shutdownActorSystem(alice.actorSystem)
    }
  }

  "Two nodes" should {
    "form one chain: the follower's Synchronized reaches the leader and both publish BlockChainReady" in {
      val (alicePort, bobPort) = (freePort(), freePort())
      // Both nodes list alice and bob as required originators and seed from alice's port, so alice
      // is started first.
      val alice = node("alice", alicePort, alicePort, Seq("alice", "bob"))
      val bob = node("bob", bobPort, alicePort, Seq("alice", "bob"))
      val aliceProbe = probeOn(alice, classOf[BlockChainReady], classOf[IncomingMessage])
      val bobProbe = probeOn(bob, classOf[BlockChainReady])
      try {
        alice.startNode()
        bob.startNode()
        aliceProbe.expectMsgPF(30.seconds) {
          case IncomingMessage(1, MessageKeys.Synchronized, "bob", Synchronized(1, _)) =>
        }
        aliceProbe.expectMsg(10.seconds, BlockChainReady(1, "alice"))
        bobProbe.expectMsg(10.seconds, BlockChainReady(1, "alice"))
      } finally {
        TestKit.shutdownActorSystem(bob.actorSystem)
        TestKit.shutdownActorSystem(alice.actorSystem)
      }
    }
  }

  "Send" should {
    "refuse a code that no MessageInfo knows" in {
      implicit val chainId: Byte = 1
      // The send function fails the test if it is ever called, so the exception must come from
      // looking up code 99.
      val send = Send((_, _) => fail("nothing is sent"), new Send.ToSerializedMessage(MessageKeys.messages.find))
      an[IllegalArgumentException] should be thrownBy send(99.toByte, "payload", "bob")
    }
  }
}
