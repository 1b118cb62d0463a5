/*
 * Reads and writes identity attributes through an IdentityServiceQuery. One method publishes a
 * provider attachment base URL as a signed identity ledger transaction, unless that exact URL is
 * already listed for the identity. The other two look up a node's bearer authorization attribute,
 * either to return it or to check a secret against its stored hash.
 */
package sss.openstar.controller

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.chains.TxWriterActor.InternalTxResult
import sss.openstar.controller.Utils.simplySignedIdentityLedgerItem
import sss.openstar.identityledger._
import sss.openstar.tools.SendTxSupport.SendTx

object IdentityAttributes {

  def setAttachmentBaseUrl(identity: NodeIdentity, baseUrl: String)
                          (implicit identityQueryService: IdentityServiceQuery,
                           sendTx: SendTx,
                           ec: ExecutionContext): Future[Option[InternalTxResult]] = {
    // Wrapping the listing in Try turns a thrown lookup failure into a failed Future, rather than
    // an exception on the caller's thread.
    Future.fromTry(Try(identityQueryService.listAttributes(identity.id)
      .collectFirst {
        case a: ProviderAttachmentUrlAttribute if a.baseUrl == baseUrl => a.baseUrl
      })).flatMap {
      // Only when no listed attachment attribute has this exact baseUrl is a SetAttribute signed
      // and sent; the result is then Some of the send outcome, while an existing match gives None
      // without sending.
      case None =>
        val tx =  SetAttribute(identity.id, ProviderAttachmentUrlAttribute(baseUrl))
        for {
          le <- simplySignedIdentityLedgerItem(identity, tx)
          res <- sendTx(le)
        } yield Some(res)
      case _ => Future.successful(None)
    }
  }

  def findBearerAuthAttr(name: UniqueNodeIdentifier)(implicit identityQueryService: IdentityServiceQuery): Option[BearerAuthorizationAttribute] = {
    identityQueryService.attribute(name, SystemAttributeCategory.BearerAuthorization).collect {
      case bear: BearerAuthorizationAttribute => bear
    }
  }

  def validateSecret(name: UniqueNodeIdentifier, secret: String)(implicit identityQueryService: IdentityServiceQuery): Boolean = {
    identityQueryService.attribute(name, SystemAttributeCategory.BearerAuthorization).collect {
      // The result is true only if an attribute exists, is a BearerAuthorizationAttribute and its
      // hash matches the secret; a missing or differently typed attribute gives false.
      case bear: BearerAuthorizationAttribute if bear.hashOfSecret.matches(secret) => bear.hashOfSecret
    }.isDefined
  }
}
