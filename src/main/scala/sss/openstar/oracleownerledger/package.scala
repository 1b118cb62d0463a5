/*
 * Lets an OracleClaim be serialized and given a transaction id, in the layout that
 * OracleClaim.fromBytes reads.
 */
package sss.openstar

import sss.openstar.util.Bytes

package object oracleownerledger {

  implicit class OracleClaimToBytes(val claim: OracleClaim) extends OracleLedgerTx {
    override def toBytes: Array[Byte] = Bytes.write { out =>
      out.writeByte(claim.ledgerId)
      out.writeUTF(claim.owner)
      out.writeInt(claim.otherOwners.size)
      claim.otherOwners.foreach(out.writeUTF)
    }
  }
}
