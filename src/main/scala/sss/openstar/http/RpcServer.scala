/*
 * Starts one or two HTTP/2-enabled Akka HTTP servers for RPC: a plain listener always, and a TLS
 * listener only when the config has a "tls" section. The companion object reads host, port and key
 * store settings from a Typesafe Config into case classes. Binding is deferred through lazy vals,
 * so sockets open the first time start or stop reads them. start logs each bound address and
 * returns the binding futures, while stop shuts down the TLS binding before the plain one. The TLS
 * context comes from a PKCS12 key store found on the classpath or, failing that, on the file
 * system.
 */
package sss.openstar.http

import akka.actor.ActorSystem
import akka.http.scaladsl.Http.{HttpTerminated, ServerBinding}
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.{ConnectionContext, Http}
import cats.implicits._
import com.typesafe.config.Config
import sss.ancillary.Logging
import sss.openstar.http.RpcServer.Bindings

import java.io.{File, FileInputStream}
import java.security.{KeyStore, SecureRandom}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future}
import scala.util.Using
import scala.util.chaining.scalaUtilChainingOps

object RpcServer {

  case class HostPort(host: String, port: Int)

  case class RpcTlsConfig(hostPort: HostPort,
                          keyStorePass: String,
                          keyStore: String)

  case class RpcServerConfig(hostPort: HostPort =
                              HostPort("127.0.0.1", 2000),
                            tls: Option[RpcTlsConfig] = None
                           )

  object RpcServerConfig {

    /**
     * Host and port are read from the top level of cfg, and a "tls" sub-config, when present, must
     * hold its own host, port, keyStorePass and keyStore.
     */
    def from(cfg: Config): RpcServerConfig = {

      def getHostPort(c: Config): HostPort = HostPort(c.getString("host"), c.getInt("port"))

      RpcServerConfig(getHostPort(cfg),
        Option.when(cfg.hasPath("tls")) {
          val tls = cfg.getConfig("tls")
          RpcTlsConfig(getHostPort(tls), tls.getString("keyStorePass"), tls.getString("keyStore"))
      })
    }
  }

  case class Bindings(http: Future[ServerBinding],
                      https: Option[Future[ServerBinding]])
}

class RpcServer(config: RpcServer.RpcServerConfig,
                httpRoute: PartialFunction[HttpRequest, Future[HttpResponse]],
                tlsRoute: PartialFunction[HttpRequest, Future[HttpResponse]])(implicit actorSystem: ActorSystem,
                                           ec: ExecutionContext
  ) extends Logging {


  /**
   * Both listeners share this builder, so they differ only in address and whether HTTPS is
   * enabled.
   */
  private def http2Server(hostPort: RpcServer.HostPort) =
    Http()
      .newServerAt(hostPort.host, hostPort.port)
      .adaptSettings(s =>
        s.withPreviewServerSettings(
          s.previewServerSettings.withEnableHttp2(true)
        )
      )

  private lazy val httpBinding = http2Server(config.hostPort).bind( httpRoute)

  private lazy val httpsBindingOpt = config.tls.map { tlscfg =>
    http2Server(tlscfg.hostPort)
      .enableHttps(createHttpsContext(tlscfg))
      .bind(tlsRoute)
  }

  def start(): Bindings = {
    // These log callbacks run only when a bind succeeds, and a failed bind surfaces solely through
    // the returned futures.
    httpsBindingOpt.foreach(_.foreach(binding => log.info("gRPC server bound (TLS) to: {}", binding.localAddress)))
    httpBinding.foreach(binding => log.info("gRPC server bound to: {}", binding.localAddress))
    Bindings(httpBinding, httpsBindingOpt)
  }

  def stop(maxWait: FiniteDuration): Future[List[HttpTerminated]] = {

    for {
      // traverse turns the Option of a Future into a Future of an Option, which is None when TLS
      // is not configured.
      httpsTerm: Option[HttpTerminated] <- httpsBindingOpt.traverse(
        _.flatMap(_.terminate(maxWait))
      )
      httpTerm: HttpTerminated <- httpBinding.flatMap(_.terminate(maxWait))
    } yield httpTerm :: httpsTerm.toList

  }

  private def createHttpsContext(tlsConfig: RpcServer.RpcTlsConfig) = {
    val password = tlsConfig.keyStorePass.toCharArray

    val keystoreInputStream =
      // getResourceAsStream gives null for a missing resource, so Option switches to reading the
      // path as a file.
      Option(getClass.getClassLoader.getResourceAsStream(tlsConfig.keyStore)).getOrElse{
        log.warn("Failed to load {} as stream, try as file", tlsConfig.keyStore)
        new FileInputStream(new File(tlsConfig.keyStore))
      }

    val ks =
      // Using.resource closes the stream even if loading throws.
      Using.resource(keystoreInputStream)(in => KeyStore.getInstance("PKCS12").tap(_.load(in, password)))

    val keyManagers =
      KeyManagerFactory
        .getInstance("SunX509")
        .tap(_.init(ks, password))
        .getKeyManagers

    // The same key store also acts as the trust store, with no password needed for that use.
    val trustManagers =
      TrustManagerFactory
        .getInstance("SunX509")
        .tap(_.init(ks))
        .getTrustManagers

    val sslContext: SSLContext =
      SSLContext.getInstance("TLS").tap(_.init(keyManagers, trustManagers, new SecureRandom))

    ConnectionContext.httpsServer(sslContext)
  }

}
