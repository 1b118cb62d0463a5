/*
 * Gives identity ledger transactions an id: the SHA-256 of their bytes.
 */
package sss.openstar.identityledger

import sss.openstar.ledger.{TxId, txIdOf}

trait IdentityLedgerTx {
  def toBytes: Array[Byte]
  def txId: TxId = txIdOf(toBytes)
}
