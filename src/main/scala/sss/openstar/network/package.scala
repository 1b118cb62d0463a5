package sss.openstar

import sss.openstar.chains.Chains.GlobalChainIdMask

package object network {

  case class SerializedMessage(chainId: GlobalChainIdMask, msgCode: Byte, data: Array[Byte])

  /** Sends the message to each of the nodes named. */
  type NetSend = (SerializedMessage, Set[UniqueNodeIdentifier]) => Unit
}
