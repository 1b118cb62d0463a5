package sss.openstar.chains

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.block.Synchronized
import sss.openstar.chains.QuorumFollowersSyncedMonitor.{BlockChainReady, QuorumFollowersSyncedMonitorState}
import sss.openstar.stateactor
import sss.openstar.stateactor.NoAction
import sss.openstar.MessageKeys

/**
 * State while another node leads. Peers' reports are not kept here, only our own sync status.
 */
case class RemoteLeading(leader: UniqueNodeIdentifier,
                         areWeSynced: Option[Synchronized]
                        )(implicit chainId: Chains.GlobalChainIdMask,
                          thisNodeId: UniqueNodeIdentifier) extends QuorumFollowersSyncedMonitorState {

  override def handle: Handler = {

    /*
          Here we keep the Leader updated if we receive a new Synchronized message
          Also inform the local system that we are ready with the leader
     */
    case incomingSyncedMsg: Synchronized if incomingSyncedMsg.chainIdMask == chainId =>
      import stateactor.{ToPublish => tp, ToSend => send}
      //inform the leader, we are synced
      val actions = send(MessageKeys.Synchronized, incomingSyncedMsg, Set(leader)) +
      //inform the local system, we are synchronized with the Leader
        tp(BlockChainReady(chainId, leader))

      (this.copy(areWeSynced = Option(incomingSyncedMsg)), actions)

    // Only losing the current leader matches. Our own sync status is cleared too, so a fresh
    // Synchronized is needed before we report ready to the next leader.
    case LeaderElectionActor.LeaderLost(`chainId`, `leader`) =>
      (WaitForLeader(syncedFollowers = Map.empty, areWeSynced = None), NoAction)
  }

}
