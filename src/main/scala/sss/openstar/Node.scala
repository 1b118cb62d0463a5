/*
 * Starts a node by migrating the SQL schema under tag "1", asking for the required chain
 * originators to own the identity ledger, then starting the node layer.
 */
package sss.openstar

import sss.openstar.eventbus.MessageInfo
import sss.openstar.nodebuilder.NodeLayer
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag

trait Node extends NodeLayer {

  val globalTagTableName: GlobalTableNameTag = "1"

  override def migrateSqlSchema(): Unit = migrateSqlSchema(globalTagTableName)

  override protected val blocksPerTable: Int = 100
  override protected val tablePartitionsCount: Int = 500

  /**
   * Maps a message's byte key to its MessageInfo by searching MessageKeys.messages; keys not found
   * there yield None.
   */
  override def decoder: (Byte) => Option[MessageInfo] = MessageKeys.messages.find

  def startNode(): Unit = {
    migrateSqlSchema()

    // A failed ownership claim is only logged, not rethrown, so node startup goes on.
    initializeLedgerOwners(requiredChainOriginatorIds, identityLedgerId) recover {
      case e => log.info(s"Claiming ledgerId $identityLedgerId for $requiredChainOriginatorIds results")
        log.info(e.getMessage)
    }

    startNodeLayer()
  }
}
