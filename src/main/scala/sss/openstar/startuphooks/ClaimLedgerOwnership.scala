/*
 * Runs a startup hook inside an actor that submits ledger ownership claims one at a time. On
 * DoNextHook it switches to a behaviour that signs an OracleClaim with the owner's default signer
 * and wraps it as a ledger item for the oracle owner ledger. It then sends the item through the
 * implicit SendTx and pipes the outcome back to itself. Each result or failure drops the head
 * claim and triggers the next, and an empty list sends HookDone. makeValidClaimLedger keeps only
 * the claims this node itself owns.
 */
package sss.openstar.startuphooks

import akka.actor.{Actor, ActorContext, ActorRef, Status}
import akka.pattern.pipe
import sss.ancillary.Logging
import sss.openstar.StartupHooks.{HookDone, NextHook, NextHookImpl}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.{NodeIdentity, Ops}
import sss.openstar.chains.TxWriterActor
import sss.openstar.ledger.{LedgerId, LedgerItem, SignedTxEntry}
import sss.openstar.oracleownerledger.{OracleClaim, OracleClaimToBytes}
import sss.openstar.tools.SendTxSupport.SendTx

object ClaimLedgerOwnership {
  case object ClaimNextLedger
  case class ClaimLedgerFor(ledgerId: LedgerId, owner: NodeIdentity, otherOwners: Seq[UniqueNodeIdentifier])

  def makeValidClaimLedger(ledgerId: LedgerId,
                           ownerName: UniqueNodeIdentifier,
                           nodeIdentity: NodeIdentity,
                           otherOwners: Seq[UniqueNodeIdentifier]): Option[ClaimLedgerFor] ={
    // Yields a claim only when the named owner is this node's own id: owner "alice" on node "bob"
    // gives None, so ledgers owned elsewhere are skipped.
    if(ownerName == nodeIdentity.id) Some(ClaimLedgerFor(ledgerId, nodeIdentity, otherOwners))
    else None
  }
}
/**
  * Startup hook that sends a signed oracle claim for each ledger in turn,
  * then signals HookDone once every claim has been handled.
  */
class ClaimLedgerOwnership(claims: Seq[ClaimLedgerOwnership.ClaimLedgerFor],
                           oracleOwnerLedgerId: LedgerId,
                           override val nextHook: NextHook) (implicit sendTx: SendTx) extends Logging with NextHookImpl {

  import ClaimLedgerOwnership._

  /**
   * The remaining claims live in the behaviour itself, and the head is the claim in flight, so the
   * result and failure cases assume the list is non-empty.
   */
  private def claimEachLedger(claims: Seq[ClaimLedgerFor], self: ActorRef, context: ActorContext): Actor.Receive = handleHookDone(self, context) orElse {

    case ClaimNextLedger if claims.isEmpty =>
      self ! HookDone

    case ClaimNextLedger =>
      implicit val ec = context.dispatcher
      val nextClaim = claims.head
      val claim = OracleClaim(nextClaim.ledgerId, nextClaim.owner.id, nextClaim.otherOwners)
      // The claim's txId is what gets signed, and the signature row holds id bytes, tag bytes and
      // the signature, in that order.
      val future = nextClaim.owner.defaultNodeVerifier.signer.sign(claim.txId).flatMap { sig =>
        val sigs = Seq(nextClaim.owner.idBytes, nextClaim.owner.tagBytes, sig)
        val sTx = SignedTxEntry(claim.toBytes, Ops.MakeTxSigArys(Seq(sigs)).txSig)
        val ledgerItem = LedgerItem(oracleOwnerLedgerId, sTx.txId, sTx.toBytes)
        sendTx(ledgerItem)
      }

      // Piping turns the future's outcome, including Status.Failure, into a message, so state
      // changes happen on the actor, not the future's thread.
      future pipeTo self

    case Status.Failure(e) =>
      log.warn(s"Failed to claim ledger.${claims.head}, $e")
      // A failed claim is logged and skipped without retry, so one failure does not stall the
      // remaining claims.
      context.become(claimEachLedger(claims.tail, self, context))
      self ! ClaimNextLedger

    case r: TxWriterActor.InternalTxResult =>
      log.info(s"Claim ledger ${claims.head} result follows")
      log.info(r.toString)
      context.become(claimEachLedger(claims.tail, self, context))
      self ! ClaimNextLedger
  }

  def claimLedgerReceive(self: ActorRef, context: ActorContext): Actor.Receive = {
    case sss.openstar.StartupHooks.DoNextHook =>
      context.become(claimEachLedger(claims, self, context))
      self ! ClaimNextLedger
  }

}
