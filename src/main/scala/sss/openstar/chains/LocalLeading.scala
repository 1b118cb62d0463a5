/*
 * Holds the leader-side state of the sync monitor. Each handled event yields a copied state
 * together with the Action from checkForSyncedQuorum on that copy. Losing leadership returns to
 * WaitForLeader with all reports cleared.
 */
package sss.openstar.chains

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.block.Synchronized
import sss.openstar.chains.QuorumFollowersSyncedMonitor.QuorumFollowersSyncedMonitorState
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.stateactor.{Action, NoAction}
import sss.openstar.MessageKeys

/**
  * State while this node leads. It collects the followers' Synchronized reports and checks for a synced quorum
  * whenever they, our own sync or the followers change.
  */
case class LocalLeading(syncedFollowers: Map[UniqueNodeIdentifier, Synchronized],
                        quorumSynced: Boolean,
                        areWeSynced: Option[Synchronized],
                        followers: Seq[UniqueNodeIdentifier],
                        height: Long,
                        index: Long,
                        minConfirms: Int
                       )(implicit chainId: Chains.GlobalChainIdMask,
                         thisNodeId: UniqueNodeIdentifier)
  extends QuorumFollowersSyncedMonitorState
    with CheckForSyncedQuorum {

  // The constructor copies quorumSynced into the mixin's mutable flag. Each copy below passes
  // syncedQuorum back in, so a BlockChainReady that was already published is not published again.
  syncedQuorum = quorumSynced

  /**
   * The check runs on the new state, not on this one, so the flag it sets belongs to the state
   * that is returned.
   */
  private def checked(next: LocalLeading): (LocalLeading, Action) =
    (next, next.checkForSyncedQuorum(next.followers, next.minConfirms, next.areWeSynced))

  override def handle: Handler = {

    // The backticked chainId matches the envelope's chain and the guard checks the payload's
    // chain. A later report from the same node replaces its earlier one.
    case IncomingMessage(`chainId`, MessageKeys.Synchronized, from, syncMsg: Synchronized)
      if syncMsg.chainIdMask == chainId =>
      checked(copy(syncedFollowers = syncedFollowers + (from -> syncMsg), quorumSynced = syncedQuorum))

    case s: Synchronized if s.chainIdMask == chainId =>
      checked(copy(areWeSynced = Option(s), quorumSynced = syncedQuorum))

    // The backticked thisNodeId means only a LocalLeader naming this node matches. A new follower
    // list or minConfirms can complete the quorum at once.
    case LeaderElectionActor.LocalLeader(`chainId`, `thisNodeId`, newHeight, newIndex, newFollowers, newMinConfirms) =>
      checked(copy(quorumSynced = syncedQuorum, followers = newFollowers, height = newHeight, index = newIndex,
        minConfirms = newMinConfirms))

    // Only the loss of this node's own leadership leaves this state, and it forgets both the
    // followers' reports and our own sync.
    case LeaderElectionActor.LeaderLost(`chainId`, `thisNodeId`) =>
      (WaitForLeader(syncedFollowers = Map.empty, areWeSynced = None), NoAction)
  }
}
