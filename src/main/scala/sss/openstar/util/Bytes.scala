/*
 * Turns values into byte arrays by writing to a DataOutputStream over an in-memory buffer, and
 * reads them back through a DataInputStream. An array is written as a four-byte length followed by
 * its bytes, so readArray takes back exactly what writeArray wrote.
 */
package sss.openstar.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream, DataOutputStream}

/**
  * Writes and reads the byte forms of messages and transactions.
  */
object Bytes {

  def write(f: DataOutputStream => Unit): Array[Byte] = {
    val bytes = new ByteArrayOutputStream()
    f(new DataOutputStream(bytes))
    bytes.toByteArray
  }

  def read[T](bytes: Array[Byte])(f: DataInputStream => T): T = f(new DataInputStream(new ByteArrayInputStream(bytes)))

  def writeArray(out: DataOutputStream, a: Array[Byte]): Unit = {
    out.writeInt(a.length)
    out.write(a)
  }

  def readArray(in: DataInputStream): Array[Byte] = {
    val length = in.readInt()
    // A negative length, or one longer than the bytes left, fails with IllegalArgumentException
    // before any array is allocated.
    require(length >= 0 && length <= in.available(), s"Unreadable array length $length")
    val a = new Array[Byte](length)
    in.readFully(a)
    a
  }
}
