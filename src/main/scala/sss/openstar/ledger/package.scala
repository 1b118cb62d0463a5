/*
 * Defines ledger ids, transaction ids and the signed entry format that ledgers apply.
 */
package sss.openstar

import sss.openstar.util.Bytes

import java.security.MessageDigest

package object ledger {

  type LedgerId = Byte
  type TxId = Array[Byte]

  /** A transaction's id: the SHA-256 of its bytes. */
  def txIdOf(txBytes: Array[Byte]): TxId = MessageDigest.getInstance("SHA-256").digest(txBytes)

  /** A signed entry bound for the ledger with ledgerId. */
  case class LedgerItem(ledgerId: LedgerId, txId: TxId, txEntryBytes: Array[Byte])

  case class SignedTxEntry(txEntryBytes: Array[Byte], signatures: Seq[Seq[Array[Byte]]]) {

    /**
     * The id covers only txEntryBytes, so the same entry with different signatures keeps the same
     * id.
     */
    def txId: TxId = txIdOf(txEntryBytes)

    /**
     * Layout: entry bytes, signer count, then for each signer a count and its arrays. fromBytes
     * reads in the same order, so the two must change together.
     */
    def toBytes: Array[Byte] = Bytes.write { out =>
      Bytes.writeArray(out, txEntryBytes)
      out.writeInt(signatures.size)
      signatures.foreach { sig =>
        out.writeInt(sig.size)
        sig.foreach(Bytes.writeArray(out, _))
      }
    }
  }

  object SignedTxEntry {
    def fromBytes(bytes: Array[Byte]): SignedTxEntry = Bytes.read(bytes) { in =>
      // Seq.fill evaluates its element once per position in order, so the inner count is read
      // afresh for each signer.
      SignedTxEntry(Bytes.readArray(in), Seq.fill(in.readInt())(Seq.fill(in.readInt())(Bytes.readArray(in))))
    }
  }
}
