package sss.openstar.account

import sss.openstar.UniqueNodeIdentifier

import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, Path}
import java.security.spec.PKCS8EncodedKeySpec
import java.security.{KeyFactory, KeyPairGenerator, PrivateKey, Signature}
import scala.concurrent.Future
import scala.util.Try

/** Signs with the node's Ed25519 key. */
class NodeSigner(key: PrivateKey) {
  def sign(bytes: Array[Byte]): Future[Array[Byte]] = Future.fromTry(Try {
    val signature = Signature.getInstance("Ed25519")
    signature.initSign(key)
    signature.update(bytes)
    signature.sign()
  })
}

object NodeSigner {

  /** The node's key, kept in its data folder and made there on first start. */
  def apply(folder: Path): NodeSigner = {
    val keyFile = folder.resolve("node.key")
    if (!Files.exists(keyFile)) {
      Files.createDirectories(folder)
      Files.write(keyFile, KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate.getEncoded)
    }
    new NodeSigner(KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(keyFile))))
  }
}

case class NodeVerifier(signer: NodeSigner)

case class NodeIdentity(id: UniqueNodeIdentifier, tag: String, defaultNodeVerifier: NodeVerifier) {
  val idBytes: Array[Byte] = id.getBytes(UTF_8)
  val tagBytes: Array[Byte] = tag.getBytes(UTF_8)
}

object Ops {

  /** The signatures of a SignedTxEntry: one sequence of byte arrays for each signer. */
  implicit class MakeTxSigArys(sigs: Seq[Seq[Array[Byte]]]) {
    def txSig: Seq[Seq[Array[Byte]]] = sigs
  }
}
