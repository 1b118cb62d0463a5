package sss.openstar

import sss.openstar.eventbus.MessageInfo

/**
  * Message codes, and the ids of the ledgers, which share this one byte space.
  */
object MessageKeys {

  val IdentityLedger: Byte = 1
  val OracleLedgerOwnerLedger: Byte = 2
  val SystemLedger: Byte = 3

  val Synchronized: Byte = 10

  object messages {

    private val all = Seq(
      new MessageInfo(Synchronized, _.asInstanceOf[block.Synchronized].toBytes, block.Synchronized.fromBytes)
    )

    def find(code: Byte): Option[MessageInfo] = all.find(_.msgCode == code)
  }
}
