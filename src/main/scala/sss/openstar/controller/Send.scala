/*
 * Builds network messages from a one-byte code and sends them to nodes. ToSerializedMessage uses
 * the decoder to find the code's MessageInfo, serializes the payload with it and tags the result
 * with the implicit chain id. Send wraps a NetSend and passes each built message to a set of node
 * ids. Single-node calls are turned into one-element sets first.
 */
package sss.openstar.controller

import scala.reflect.runtime.universe.TypeTag
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.eventbus.{MessageInfo, PureEvent}
import sss.openstar.network.{NetSend, SerializedMessage}

object Send {

  class ToSerializedMessage(decoder: Byte => Option[MessageInfo]) {

    def apply[T: TypeTag](msgCode: Byte, t: T)
                (implicit chainId: GlobalChainIdMask): SerializedMessage = {
      // A code the decoder cannot map throws IllegalArgumentException here, so nothing is built or
      // sent.
      val info = decoder(msgCode)
        .getOrElse(throw new IllegalArgumentException(s"$msgCode not supported, no messageInfo found"))

      SerializedMessage(
        chainId,
        msgCode,
        info.toBytes(t)
      )
    }

    /**
     * Payload-free messages carry an empty byte array, and ensuring asserts that the code maps to
     * a PureEvent. Because the condition calls .get, an unknown code throws NoSuchElementException
     * rather than the assertion message.
     */
    def apply(msgCode: Byte)
             (implicit chainId: GlobalChainIdMask): SerializedMessage = {

      SerializedMessage(
        chainId,
        msgCode,
        Array()
      ).ensuring(
        decoder(msgCode).get.isInstanceOf[PureEvent],
        s"No bytes were provided but code $msgCode does not map to a PureEvent class"
      )
    }

  }

  def apply(ns: NetSend,
            makeSerializedMessage: ToSerializedMessage): Send = new Send(
    ns, makeSerializedMessage
  )
}

/**
 * The constructor is private, so instances come from the companion apply with a NetSend and a
 * prepared ToSerializedMessage.
 */
class Send private(ns: NetSend,
                   makeSerializedMessage: Send.ToSerializedMessage) {

  def apply(msgCode: Byte, nId: UniqueNodeIdentifier)(implicit chainId: GlobalChainIdMask): Unit =
    apply(msgCode, Set(nId))

  def apply(msgCode: Byte, nIds: Set[UniqueNodeIdentifier])(implicit chainId: GlobalChainIdMask): Unit =
    ns(makeSerializedMessage(msgCode), nIds)

  def apply[T: TypeTag](msgCode: Byte, a: T, nId: UniqueNodeIdentifier)
           (implicit chainId: GlobalChainIdMask): Unit =
    apply(msgCode, a, Set(nId))

  def apply[T: TypeTag](msgCode: Byte, a: T, nIds: Set[UniqueNodeIdentifier])
              (implicit chainId: GlobalChainIdMask): Unit =
    ns(makeSerializedMessage(msgCode, a), nIds)
}
