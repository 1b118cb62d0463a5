/*
 * Answers questions about system updates from the proposal and signatory tables and the owner
 * ledger. Each public method builds a FutureTx and runs it with dbRun to return a Future. The map
 * in nextProposal runs on the database's async context, imported at the top of the class.
 */
package sss.openstar.systemledger

import sss.db.ops.DbOps.DbRunOps
import sss.db.{Db, FutureTx, where}
import sss.openstar.hash.Digest32
import sss.openstar.oracleownerledger.OracleOwnerLedger
import sss.openstar.schemamigration.SqlSchemaNames.{ColumnNames => col, TableNames}
import sss.openstar.systemledger.SystemService.UpdateProposal
import sss.openstar.{MessageKeys, UniqueNodeIdentifier}

import scala.concurrent.Future

/** Reads the system ledger: its update proposals, and who signed them. */
class SystemServiceQuery(ownerLedger: OracleOwnerLedger)(implicit db: Db) {

  import db.asyncRunContext.ec

  private lazy val proposals = db.table(TableNames.systemProposalTableName)
  private lazy val signatories = db.table(TableNames.systemSignatoryTableName)

  def listProposals(): Future[Seq[UpdateProposal]] =
    // Rows are ordered by the id column, and nextProposal relies on this order.
    proposals.map(row => UpdateProposal(row.string(col.updateIdentifierCol), row.string(col.downloadUrlCol),
      Digest32(row.arrayByte(col.digestCol))), where.orderAsc(col.idCol)).dbRun()

  private def signatoriesOf(uniqueProposalId: String): FutureTx[Seq[UniqueNodeIdentifier]] =
    signatories.map(_.string(col.nodeIdCol), where(col.updateIdentifierCol -> uniqueProposalId))

  def getSignatories(uniqueProposalId: String): Future[Seq[UniqueNodeIdentifier]] =
    signatoriesOf(uniqueProposalId).dbRun()

  /** Every current owner of the system ledger has signed, and it has an owner. */
  def isUpdatePreparationComplete(uniqueProposalId: String): Future[Boolean] = (for {
    // Both reads compose into one FutureTx. Owners a and b with signers b, a and c give true;
    // signer a alone gives false. With no owners the result is false, not vacuously true.
    owners <- ownerLedger.owners(MessageKeys.SystemLedger)
    signed <- signatoriesOf(uniqueProposalId)
  } yield owners.nonEmpty && owners.forall(signed.contains)).dbRun()

  /** The proposal stored after the one named. */
  def nextProposal(uniqueProposalId: String): Future[Option[UpdateProposal]] =
    // An unknown id drops every proposal and yields None, and so does the id of the last proposal.
    listProposals().map(_.dropWhile(_.uniqueUpdateIdentifier != uniqueProposalId).drop(1).headOption)
}
