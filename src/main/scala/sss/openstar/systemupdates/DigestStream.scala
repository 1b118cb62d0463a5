/*
 * Supplies an Akka Streams sink that folds every incoming ByteString into one SHA-256
 * MessageDigest, plus helpers for a fresh digest and URL-safe Base64 text.
 */
package sss.openstar.systemupdates

import java.security.MessageDigest
import java.util.Base64

import akka.stream.scaladsl.Sink
import akka.util.ByteString

import scala.concurrent.Future

object DigestStream {

  private val hashType = "SHA-256"
  def emptySHA256Digest: MessageDigest  = MessageDigest.getInstance(hashType)
  def digestToBase64UrlString(bytes: Array[Byte]): String = Base64.getUrlEncoder.encodeToString(bytes)

  /**
   * Mutates and returns the same digest, so the fold carries one instance through the stream; each
   * call to sha2Sink starts a new one.
   */
  private val updateDigest: (MessageDigest, ByteString) => MessageDigest = (messageDigest, byteString) => {
    messageDigest.update(byteString.toByteBuffer)
    messageDigest
  }

  def sha2Sink: Sink[ByteString, Future[MessageDigest]] = Sink.fold(emptySHA256Digest)(updateDigest)

}
