package sss.openstar.hash

import java.util.Arrays

/** A 32 byte digest, equal to another with the same bytes. */
case class Digest32(digest: Array[Byte]) {

  override def equals(obj: Any): Boolean = obj match {
    case Digest32(other) => Arrays.equals(digest, other)
    case _ => false
  }

  override def hashCode(): Int = Arrays.hashCode(digest)

  override def toString: String = digest.map("%02x".format(_)).mkString("Digest32(", "", ")")
}
