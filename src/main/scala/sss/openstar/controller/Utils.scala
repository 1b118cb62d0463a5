/*
 * Turns transactions into LedgerItems ready to send. Each helper signs the transaction's id and
 * bytes, then wraps the serialized signed entry in a LedgerItem under the ledger key for its kind:
 * identity, oracle owner or system. The results are Futures, so signing runs on the supplied
 * ExecutionContext.
 */
package sss.openstar.controller

import scala.concurrent.{ExecutionContext, Future}
import sss.openstar.MessageKeys
import sss.openstar.MessageKeys._
import sss.openstar.account.{NodeIdentity, NodeSigner}
import sss.openstar.identityledger.IdentityLedgerTx
import sss.openstar.ledger.{LedgerItem, SignedTxEntry, TxId}
import sss.openstar.oracleownerledger.OracleLedgerTx
import sss.openstar.systemledger.{SystemLedger, SystemLedgerTx}
import sss.openstar.util.TxSign

object Utils {

  /**
   * Delegates to TxSign; the NodeIdentity-based identity and owner helpers below both go through
   * this method.
   */
  def simplySignedTxEntry(user: NodeIdentity,
                          txId: TxId,
                          txBytes: Array[Byte])(implicit executionContext: ExecutionContext):
  Future[SignedTxEntry] =  TxSign.simplySignedTxEntry(user, txId, txBytes)


  /**
   * This overload takes a bare NodeSigner and calls TxSign directly; the NodeIdentity overload
   * below routes through simplySignedTxEntry.
   */
  def simplySignedIdentityLedgerItem(signer: NodeSigner, tx: IdentityLedgerTx)(implicit ec: ExecutionContext) = {
    TxSign.simplySignedTxEntry(signer, tx.txId, tx.toBytes).map { ste =>
      LedgerItem(IdentityLedger, tx.txId, ste.toBytes)
    }
  }

  def simplySignedIdentityLedgerItem(user: NodeIdentity, tx: IdentityLedgerTx)(implicit ec: ExecutionContext) = {
    simplySignedTxEntry(user, tx.txId, tx.toBytes).map { ste =>
      LedgerItem(IdentityLedger, tx.txId, ste.toBytes)
    }
  }

  def simplySignedOwnerLedgerItem(user: NodeIdentity, tx: OracleLedgerTx)(implicit ec: ExecutionContext) = {
    simplySignedTxEntry(user, tx.txId, tx.toBytes).map { ste =>
      LedgerItem(OracleLedgerOwnerLedger, tx.txId, ste.toBytes)
    }
  }

  /**
   * System transactions are signed by SystemLedger's own routine instead of TxSign, but they are
   * still keyed by tx.txId.
   */
  def signedSystemLedgerItem(user: NodeIdentity, tx: SystemLedgerTx)(implicit ec: ExecutionContext) = {
    SystemLedger.toSignedSystemLedgerTxEntry(user, tx).map { ste =>
      // The key is qualified because the explicit import of the SystemLedger object takes
      // precedence over the wildcard MessageKeys import.
      LedgerItem(MessageKeys.SystemLedger, tx.txId, ste.toBytes)
    }
  }

}
