package sss.openstar.eventbus

import sss.openstar.BusEvent

/**
  * How the payload of one message code goes to bytes, and back from the bytes the network receives.
  */
class MessageInfo(val msgCode: Byte, encode: Any => Array[Byte], val fromBytes: Array[Byte] => Any) {
  def toBytes(a: Any): Array[Byte] = encode(a)
}

/**
  * A code with no payload: it sends no bytes and always stands for the same event.
  */
class PureEvent(msgCode: Byte, event: BusEvent) extends MessageInfo(msgCode, _ => Array.emptyByteArray, _ => event)
