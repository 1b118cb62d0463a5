/*
 * Defines the system ledger's transaction, PreparedToUpdate, and applies it by inserting a
 * signatory row for the proposal it names. The signer's node id is taken as the first array of the
 * first signer, decoded as UTF-8. toSignedSystemLedgerTxEntry signs a transaction's bytes under
 * its SHA-256 id for submission.
 */
package sss.openstar.systemledger

import sss.db.{Db, FutureTx}
import sss.openstar.account.NodeIdentity
import sss.openstar.hash.Digest32
import sss.openstar.ledger.{SignedTxEntry, TxId, txIdOf}
import sss.openstar.schemamigration.SqlSchemaNames.{ColumnNames => col, TableNames}
import sss.openstar.util.{Bytes, TxSign}

import java.nio.charset.StandardCharsets.UTF_8
import scala.concurrent.{ExecutionContext, Future}

trait SystemLedgerTx {
  def toBytes: Array[Byte]
  def txId: TxId = txIdOf(toBytes)
}

/** The signer is prepared to take the update that the proposal names. */
case class PreparedToUpdate(replayDefeating: Long, uniqueProposalId: String) extends SystemLedgerTx {
  /**
   * Layout: a long, then the proposal id as modified UTF-8; fromBytes reads them in the same
   * order.
   */
  override def toBytes: Array[Byte] = Bytes.write { out =>
    out.writeLong(replayDefeating)
    out.writeUTF(uniqueProposalId)
  }
}

object PreparedToUpdate {
  def fromBytes(bytes: Array[Byte]): PreparedToUpdate =
    Bytes.read(bytes)(in => PreparedToUpdate(in.readLong(), in.readUTF()))
}

object SystemService {
  case class UpdateProposal(uniqueUpdateIdentifier: String, url: String, checksum: Digest32)
}

object SystemLedger {
  def toSignedSystemLedgerTxEntry(user: NodeIdentity, tx: SystemLedgerTx)(
      implicit ec: ExecutionContext): Future[SignedTxEntry] =
    // The id is the SHA-256 of the same bytes that are signed.
    TxSign.simplySignedTxEntry(user, tx.txId, tx.toBytes)
}

/** Records the signer of a PreparedToUpdate as a signatory of its proposal. */
class SystemLedger(implicit db: Db) {

  private lazy val signatories = db.table(TableNames.systemSignatoryTableName)

  def apply(entry: SignedTxEntry): FutureTx[Unit] = {
    val prepared = PreparedToUpdate.fromBytes(entry.txEntryBytes)
    // An entry with no signers, or whose first signer has no arrays, throws NoSuchElementException
    // here.
    val signer = new String(entry.signatures.head.head, UTF_8)
    signatories.insert(Map(col.updateIdentifierCol -> prepared.uniqueProposalId, col.nodeIdCol -> signer)).map(_ => ())
  }
}
