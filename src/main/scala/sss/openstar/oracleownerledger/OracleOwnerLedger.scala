/*
 * Stores, for each ledger, the list of nodes that own it. apply decodes an OracleClaim from a
 * signed entry and replaces that ledger's owners with the claimant followed by the others.
 * initializeLedgerOwners writes owners only where none exist yet. Reads and writes are FutureTx
 * values, composed first and then run.
 */
package sss.openstar.oracleownerledger

import sss.db.ops.DbOps.DbRunOps
import sss.db.{Db, FutureTx, where}
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.ledger.{LedgerId, SignedTxEntry, TxId, txIdOf}
import sss.openstar.schemamigration.SqlSchemaNames.{ColumnNames => col, TableNames}
import sss.openstar.util.Bytes

import scala.util.Try

trait OracleLedgerTx {
  def toBytes: Array[Byte]
  def txId: TxId = txIdOf(toBytes)
}

/** Makes owner and otherOwners the owners of the ledger ledgerId. */
case class OracleClaim(ledgerId: LedgerId, owner: UniqueNodeIdentifier, otherOwners: Seq[UniqueNodeIdentifier])

object OracleClaim {
  def fromBytes(bytes: Array[Byte]): OracleClaim =
    // Reads the ledger id, the owner, a count, then that many other owners, the order in which
    // OracleClaimToBytes writes them.
    Bytes.read(bytes)(in => OracleClaim(in.readByte(), in.readUTF(), Seq.fill(in.readInt())(in.readUTF())))
}

/** The ledger that records who owns each ledger. */
class OracleOwnerLedger(implicit db: Db) {

  private lazy val table = db.table(TableNames.ledgerOwnersTableName)

  def owners(ledgerId: LedgerId): FutureTx[Seq[UniqueNodeIdentifier]] =
    // Ordered by the id column, so the result comes back in a stable order.
    table.map(_.string(col.nodeIdCol), where(col.ledgerIdCol -> ledgerId).orderAsc(col.idCol))

  private def setOwners(ledgerId: LedgerId, owners: Seq[UniqueNodeIdentifier]): FutureTx[Unit] =
    // Deletes the ledger's rows first, then inserts one row per owner in turn, all chained in one
    // FutureTx. An empty list leaves the ledger with no owners.
    owners.foldLeft(table.delete(where(col.ledgerIdCol -> ledgerId)).map(_ => ())) { (done, owner) =>
      done.flatMap(_ => table.insert(Map(col.ledgerIdCol -> ledgerId, col.nodeIdCol -> owner)).map(_ => ()))
    }

  def apply(entry: SignedTxEntry): FutureTx[Unit] = {
    val claim = OracleClaim.fromBytes(entry.txEntryBytes)
    setOwners(claim.ledgerId, claim.owner +: claim.otherOwners)
  }

  /** Writes the first owners of a ledger; fails where it has owners already. */
  def initializeLedgerOwners(ids: Seq[UniqueNodeIdentifier], ledgerId: LedgerId): Try[Unit] = Try {
    // The existence check and the write are composed into one FutureTx. A thrown require, or any
    // other exception reaching the outer Try, becomes a Failure.
    owners(ledgerId).flatMap { existing =>
      require(existing.isEmpty, s"Ledger $ledgerId has owners already: ${existing.mkString(", ")}")
      setOwners(ledgerId, ids)
    }.dbRunSyncGet
  }
}
