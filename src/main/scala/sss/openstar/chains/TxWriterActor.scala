package sss.openstar.chains

import sss.openstar.chains.Chains.GlobalChainIdMask

object TxWriterActor {

  sealed trait InternalTxResult

  /** The item is committed to the chain as the block at height. */
  case class InternalCommit(chainId: GlobalChainIdMask, height: Long) extends InternalTxResult
}
