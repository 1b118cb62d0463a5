/*
 * Tracks sync state while no leader is known for the chain: each remote follower's Synchronized
 * message is kept per sender, and this node's own latest Synchronized is kept too. A RemoteLeader
 * election moves to RemoteLeading, and a LocalLeader election naming this node moves to
 * LocalLeading with the collected followers.
 */
package sss.openstar.chains

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.block.Synchronized
import sss.openstar.chains.QuorumFollowersSyncedMonitor.{BlockChainReady, QuorumFollowersSyncedMonitorState}
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.stateactor
import sss.openstar.stateactor.NoAction
import sss.openstar.MessageKeys

case class WaitForLeader(syncedFollowers: Map[UniqueNodeIdentifier, Synchronized],
                         areWeSynced: Option[Synchronized]
                        )(implicit chainId: Chains.GlobalChainIdMask,
                          thisNodeId: UniqueNodeIdentifier)
  extends QuorumFollowersSyncedMonitorState
    with CheckForSyncedQuorum  {

  override def handle: Handler = {

    // A repeat message from the same sender replaces its earlier entry, so the map holds one
    // latest status per node.
    case IncomingMessage(`chainId`, MessageKeys.Synchronized, from, syncMsg: Synchronized)
      if syncMsg.chainIdMask == chainId =>
      (this.copy(syncedFollowers = syncedFollowers + (from -> syncMsg)), NoAction)

    case s: Synchronized if s.chainIdMask == chainId =>
      (this.copy(areWeSynced = Option(s)), NoAction)

    case LeaderElectionActor.RemoteLeader(`chainId`, leader) =>
      import stateactor.{ToPublish => tp, ToSend => send}
      // If we are not synced yet, nothing is sent here; RemoteLeading sends to the leader once a
      // Synchronized arrives.
      val actions = areWeSynced map { we =>
          //inform the leader, we are synced
          send(MessageKeys.Synchronized, we, Set(leader)) +
            //inform the local system, we are synchronized with the Leader
            tp(BlockChainReady(chainId, leader))
      }
      (RemoteLeading(leader, areWeSynced), actions getOrElse NoAction)

    // The backticked thisNodeId means this case matches only when this node won the election.
    case LeaderElectionActor.LocalLeader(`chainId`, `thisNodeId`, height, index, followers, minConfirms ) =>
      val actions = checkForSyncedQuorum(followers, minConfirms, areWeSynced)
      (LocalLeading(syncedFollowers, syncedQuorum, areWeSynced, followers, height, index, minConfirms), actions)

  }

}
