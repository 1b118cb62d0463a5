/*
 * Carries messages between nodes over Akka Cluster. netSend frames a SerializedMessage with the
 * sender's id, chain and code, and sends it to the network actor of each member whose role is one
 * of the named ids. The receiving actor reads the frame in the same order, decodes the payload
 * through decoder and publishes it. disconnect downs the members of one node.
 */
package sss.openstar.network

import akka.actor.{Actor, ActorLogging, Props, RootActorPath}
import akka.cluster.{Cluster, Member}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.eventbus.MessageInfo
import sss.openstar.network.MessageEventBus.IncomingMessage
import sss.openstar.stateactor.StateActor.Disconnect
import sss.openstar.util.Bytes

/**
  * The network between nodes, on Akka Cluster: each node joins with its node id as its role and runs this actor,
  * which decodes what other nodes send it and publishes it as an IncomingMessage from the sender.
  */
class ClusterNetwork(decoder: Byte => Option[MessageInfo])(implicit events: MessageEventBus)
  extends Actor with ActorLogging {

  override def receive: Receive = {
    case bytes: Array[Byte] =>
      Bytes.read(bytes) { in =>
        // Fields must be read in the order netSend writes them: sender id, chain id, code,
        // payload.
        val (from, chainId, code, data) = (in.readUTF(), in.readByte(), in.readByte(), Bytes.readArray(in))
        decoder(code) match {
          case Some(info) => events.publish(IncomingMessage(chainId, code, from, info.fromBytes(data)))
          // A code that decoder does not know is dropped after the warning, and the sender hears
          // nothing.
          case None => log.warning("No message info for code {} from {}", code, from)
        }
      }
  }
}

object ClusterNetwork {

  val name = "network"

  def props(decoder: Byte => Option[MessageInfo])(implicit events: MessageEventBus): Props =
    Props(new ClusterNetwork(decoder))

  private def members(cluster: Cluster, nodeIds: Set[UniqueNodeIdentifier]): Set[Member] =
    // Matching is by role, so an id with no current member is sent nothing, and an id held by
    // several members reaches them all.
    cluster.state.members.filter(_.roles.exists(nodeIds.contains))

  def netSend(cluster: Cluster, thisNodeId: UniqueNodeIdentifier): NetSend = { (msg, nodeIds) =>
    val bytes = Bytes.write { out =>
      out.writeUTF(thisNodeId)
      out.writeByte(msg.chainId)
      out.writeByte(msg.msgCode)
      Bytes.writeArray(out, msg.data)
    }
    members(cluster, nodeIds).foreach { member =>
      // The path /user/network must match the name under which the receiving actor was created at
      // the top level.
      cluster.system.actorSelection(RootActorPath(member.address) / "user" / name) ! bytes
    }
  }

  /**
   * Downing removes every member holding that node id from the cluster.
   */
  def disconnect(cluster: Cluster): Disconnect = nodeId => members(cluster, Set(nodeId)).foreach(m => cluster.down(m.address))
}
