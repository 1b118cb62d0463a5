package sss.openstar.chains

import akka.actor.{ActorContext, ActorRef}
import sss.openstar.block.Synchronized
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.LeaderElectionActor.{LeaderLost, LocalLeader, RemoteLeader}
import sss.openstar.controller.Send
import sss.openstar.network.MessageEventBus
import sss.openstar.stateactor.{State, StateActor}
import sss.openstar.{BusEvent, MessageKeys, UniqueNodeIdentifier}

/**
  * Follows the leader of the chain and publishes BlockChainReady once the chain can be used: on a follower when it
  * has reported its sync to the leader, on the leader when a quorum of followers has reported.
  */
object QuorumFollowersSyncedMonitor {

  case class BlockChainReady(chainId: GlobalChainIdMask, leader: UniqueNodeIdentifier) extends BusEvent

  trait QuorumFollowersSyncedMonitorState extends State[QuorumFollowersSyncedMonitorState]

  def apply(disconnect: StateActor.Disconnect)(implicit context: ActorContext,
                                               events: MessageEventBus,
                                               send: Send,
                                               chainId: GlobalChainIdMask,
                                               thisNodeId: UniqueNodeIdentifier): ActorRef =
    StateActor(
      WaitForLeader(Map.empty, None),
      "QuorumFollowersSyncedMonitor",
      Seq(classOf[Synchronized], classOf[LocalLeader], classOf[RemoteLeader], classOf[LeaderLost]),
      Seq(MessageKeys.Synchronized)
    )(context, events, send, disconnect, chainId)
}
