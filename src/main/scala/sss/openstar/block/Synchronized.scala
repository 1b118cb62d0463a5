package sss.openstar.block

import sss.openstar.BusEvent
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.util.Bytes

/**
  * This node's copy of the chain is synchronized up to height.
  */
case class Synchronized(chainIdMask: GlobalChainIdMask, height: Long) extends BusEvent {
  def toBytes: Array[Byte] = Bytes.write { out =>
    out.writeByte(chainIdMask)
    out.writeLong(height)
  }
}

object Synchronized {
  def fromBytes(bytes: Array[Byte]): Synchronized = Bytes.read(bytes)(in => Synchronized(in.readByte(), in.readLong()))
}
