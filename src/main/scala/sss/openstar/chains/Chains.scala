/*
 * Names the one-byte type that identifies a chain everywhere in the node.
 */
package sss.openstar.chains

object Chains {
  type GlobalChainIdMask = Byte
}
