package sss.openstar.tools

import sss.db.ops.DbOps.DbRunOps
import sss.db.{Db, FutureTx, Table}
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.TxWriterActor.{InternalCommit, InternalTxResult}
import sss.openstar.ledger.{LedgerId, LedgerItem, SignedTxEntry}
import sss.openstar.schemamigration.SqlSchemaNames.{ColumnNames => col}

import scala.concurrent.Future

object SendTxSupport {

  type SendTx = LedgerItem => Future[InternalTxResult]

  /**
    * In one transaction, applies the item to the ledger its id names and appends it to the chain table as the next
    * block. An unknown ledger or an unreadable entry gives a failed Future.
    */
  def apply(ledgers: Map[LedgerId, SignedTxEntry => FutureTx[Unit]], chainTable: Table, chainId: GlobalChainIdMask)(
      implicit db: Db): SendTx = { item =>
    import db.asyncRunContext.ec
    Future(ledgers(item.ledgerId)(SignedTxEntry.fromBytes(item.txEntryBytes))).flatMap { applyToLedger =>
      (for {
        _ <- applyToLedger
        block <- chainTable.insert(Map(
          col.ledgerIdCol -> item.ledgerId, col.txIdCol -> item.txId, col.txEntryCol -> item.txEntryBytes))
      } yield InternalCommit(chainId, block.long(col.idCol))).dbRun()
    }
  }
}
