/*
 * Holds the table and column names that the code uses against the tables schema.sql creates. A
 * name changed here must also change there.
 */
package sss.openstar.schemamigration

import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

/** The names in the schema resource, schema.sql. */
object SqlSchemaNames {

  object TableNames {
    val ledgerOwnersTableName = "ledger_owner"
    val systemProposalTableName = "system_proposal"
    val systemSignatoryTableName = "system_signatory"
    val systemUpdateTableName = "system_update"
    val systemEraTableName = "system_era"

    /**
     * One chain table per tag: the tag main gives blockchain_main.
     */
    def chainTableName(tag: GlobalTableNameTag): String = s"blockchain_$tag"
  }

  object ColumnNames {
    val idCol = "id"
    val ledgerIdCol = "ledger_id"
    val nodeIdCol = "node_id"
    val txIdCol = "tx_id"
    val txEntryCol = "tx_entry"
    val updateIdentifierCol = "update_identifier"
    val downloadUrlCol = "download_url"
    val digestCol = "digest"
    val updatePrepStatusCol = "update_prep_status"
    val eraIdCol = "era_id"
  }
}
