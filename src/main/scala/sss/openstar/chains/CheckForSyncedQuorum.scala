/*
 * Decides, for a leading node, when the chain is ready: it counts how many of the given followers
 * appear in syncedFollowers and publishes BlockChainReady once. The once-only flag is a mutable
 * field that the mixing state class must keep across its copies.
 */
package sss.openstar.chains

import sss.openstar.UniqueNodeIdentifier
import sss.openstar.block.Synchronized
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.QuorumFollowersSyncedMonitor.BlockChainReady
import sss.openstar.stateactor.{Action, NoAction, ToPublish}

trait CheckForSyncedQuorum {

  def syncedFollowers: Map[UniqueNodeIdentifier, Synchronized]

  /**
   * Once true, checkForSyncedQuorum returns NoAction on every later call. LocalLeading seeds it
   * from its quorumSynced field.
   */
  protected var syncedQuorum: Boolean = false

  /**
    * Publishes BlockChainReady, once, when we are synced and at least minConfirms of the followers are.
    */
  def checkForSyncedQuorum(followers: Seq[UniqueNodeIdentifier],
                           minConfirms: Int,
                           areWeSynced: Option[Synchronized])(implicit chainId: GlobalChainIdMask,
                                                              thisNodeId: UniqueNodeIdentifier): Action =
    // Followers a, b, c with minConfirms 1: if only b has reported and areWeSynced is set, the
    // count is 1, so the event goes out. Reports from nodes outside followers never count.
    if (!syncedQuorum && areWeSynced.isDefined && followers.count(syncedFollowers.contains) >= minConfirms) {
      syncedQuorum = true
      ToPublish(BlockChainReady(chainId, thisNodeId))
    } else NoAction
}
