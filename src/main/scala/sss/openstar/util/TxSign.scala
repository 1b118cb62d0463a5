/*
 * Builds a SignedTxEntry by signing the txId asynchronously and pairing the signature with the tx
 * bytes. With an identity, the one inner sequence holds its id bytes, tag bytes and signature;
 * with a bare signer, it holds the signature alone.
 */
package sss.openstar.util

import sss.openstar.account.{NodeIdentity, NodeSigner}
import sss.openstar.ledger.{SignedTxEntry, TxId}

import scala.concurrent.{ExecutionContext, Future}

object TxSign {

  /** Signs the txId; the signature is given with the identity's id and tag. */
  def simplySignedTxEntry(user: NodeIdentity, txId: TxId, txBytes: Array[Byte])(
      implicit ec: ExecutionContext): Future[SignedTxEntry] =
    user.defaultNodeVerifier.signer.sign(txId).map { sig =>
      SignedTxEntry(txBytes, Seq(Seq(user.idBytes, user.tagBytes, sig)))
    }

  def simplySignedTxEntry(signer: NodeSigner, txId: TxId, txBytes: Array[Byte])(
      implicit ec: ExecutionContext): Future[SignedTxEntry] =
    signer.sign(txId).map(sig => SignedTxEntry(txBytes, Seq(Seq(sig))))
}
