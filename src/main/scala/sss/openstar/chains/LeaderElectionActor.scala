/*
 * Elects the chain leader from Akka Cluster membership and publishes the result on the event bus.
 * The actor keeps its own set of up members from cluster events and re-runs elect after each
 * change. When the leader changes, it publishes LeaderLost for the old leader, then LocalLeader or
 * RemoteLeader for the new one, then Synchronized at the current height. When only the followers
 * change, it republishes LocalLeader, and only on the leading node. The companion's apply creates
 * it as a child of the given context under the fixed name LeaderElectionActor.
 */
package sss.openstar.chains

import akka.actor.{Actor, ActorContext, ActorRef, Props}
import akka.cluster.ClusterEvent._
import akka.cluster.{Cluster, Member, MemberStatus}
import sss.openstar.block.Synchronized
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.network.MessageEventBus
import sss.openstar.{BusEvent, UniqueNodeIdentifier}

object LeaderElectionActor {

  case class LeaderLost(chainId: GlobalChainIdMask, leader: UniqueNodeIdentifier) extends BusEvent

  case class RemoteLeader(chainId: GlobalChainIdMask, leader: UniqueNodeIdentifier) extends BusEvent

  case class LocalLeader(chainId: GlobalChainIdMask,
                         leader: UniqueNodeIdentifier,
                         height: Long,
                         index: Long,
                         followers: Seq[UniqueNodeIdentifier],
                         minConfirms: Int) extends BusEvent

  def apply(thisNodeId: UniqueNodeIdentifier,
            requiredChainOriginatorIds: Seq[UniqueNodeIdentifier],
            currentBlockHeight: () => Long)(implicit context: ActorContext,
                                            events: MessageEventBus,
                                            chainId: GlobalChainIdMask): ActorRef =
    context.actorOf(
      Props(new LeaderElectionActor(thisNodeId, requiredChainOriginatorIds, currentBlockHeight)),
      "LeaderElectionActor")
}

/**
  * The leader is the first of the required chain originators that is an up, reachable cluster member (each node
  * joins with its id as its role); its followers are the other up originators. No block transfer exists, so with a
  * leader known the local chain counts as synced at its current height. While this node is not up itself, it
  * knows no leader.
  */
class LeaderElectionActor(thisNodeId: UniqueNodeIdentifier,
                          requiredChainOriginatorIds: Seq[UniqueNodeIdentifier],
                          currentBlockHeight: () => Long)(implicit events: MessageEventBus,
                                                          chainId: GlobalChainIdMask) extends Actor {

  import LeaderElectionActor._

  private val cluster = Cluster(context.system)
  /**
   * Members seen as Up and reachable, built only from the events below; elect reads this set and
   * never cluster.state.
   */
  private var upMembers = Set.empty[Member]
  private var leader: Option[UniqueNodeIdentifier] = None
  private var followers = Seq.empty[UniqueNodeIdentifier]

  override def preStart(): Unit =
    // InitialStateAsEvents replays the current membership as ordinary events, so the set fills
    // through receive with no separate snapshot.
    cluster.subscribe(self, InitialStateAsEvents, classOf[MemberEvent], classOf[ReachabilityEvent])

  override def postStop(): Unit = cluster.unsubscribe(self)

  private def localLeader =
    // minConfirms is half the originator count rounded down, and that count includes the leader: 5
    // originators give 2, and 1 gives 0. The index is always 0.
    LocalLeader(chainId, thisNodeId, currentBlockHeight(), 0, followers, requiredChainOriginatorIds.size / 2)

  private def elect(): Unit = {
    // If this node is not itself up, upIds is empty, so no leader is chosen and any leader it had
    // is published as lost.
    val weAreUp = upMembers.exists(_.uniqueAddress == cluster.selfUniqueAddress)
    val upIds = if (weAreUp) upMembers.flatMap(_.roles) else Set.empty[String]
    // Filtering the configured list, rather than the roles, keeps the configured order: with
    // originators a, b, c and only b and c up, b leads and c follows.
    val upOriginators = requiredChainOriginatorIds.filter(upIds.contains)
    val newLeader = upOriginators.headOption
    val newFollowers = upOriginators.filterNot(newLeader.contains)

    // The old leader's loss is published before the new leader, so subscribers can drop their old
    // state first.
    if (newLeader != leader) {
      leader.foreach(lost => events.publish(LeaderLost(chainId, lost)))
      leader = newLeader
      followers = newFollowers
      newLeader.foreach { elected =>
        events.publish(if (elected == thisNodeId) localLeader else RemoteLeader(chainId, elected))
        events.publish(Synchronized(chainId, currentBlockHeight()))
      }
    } else if (newFollowers != followers) {
      followers = newFollowers
      if (leader.contains(thisNodeId)) events.publish(localLeader)
    }
  }

  override def receive: Receive = {
    case MemberUp(member) =>
      upMembers += member
      elect()

    // A member that becomes reachable again counts only if it is Up; a member still joining waits
    // for its MemberUp.
    case ReachableMember(member) if member.status == MemberStatus.Up =>
      upMembers += member
      elect()

    // Member equality is by unique address, so this removes the entry however its status changed.
    case UnreachableMember(member) =>
      upMembers -= member
      elect()

    // Any other member event, such as leaving, exiting, being removed or downed, drops the member.
    // This catch-all must stay below the MemberUp case, or up members would be removed.
    case event: MemberEvent =>
      upMembers -= event.member
      elect()
  }
}
