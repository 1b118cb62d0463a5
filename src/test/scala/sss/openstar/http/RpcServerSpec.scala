/*
 * Starts an RpcServer with plain and TLS endpoints on OS-chosen ports, checks that each serves its
 * own route, then stops it. A throwaway self-signed PKCS12 key store is made with the JDK's
 * keytool, and the client trusts that store directly, so no public certificate authority is
 * involved.
 */
package sss.openstar.http

import akka.actor.ActorSystem
import akka.http.scaladsl.model.{HttpRequest, HttpResponse}
import akka.http.scaladsl.{ConnectionContext, Http}
import akka.testkit.TestKit
import com.typesafe.config.ConfigFactory
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import sss.openstar.http.RpcServer.RpcServerConfig

import java.io.FileInputStream
import java.nio.file.{Files, Path}
import java.security.KeyStore
import javax.net.ssl.{SSLContext, TrustManagerFactory}
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}

class RpcServerSpec extends AnyWordSpec with Matchers {

  private def await[T](f: Future[T]): T = Await.result(f, 30.seconds)

  "RpcServer" should {
    "serve its routes over HTTP and HTTPS, then stop" in {
      implicit val system: ActorSystem = ActorSystem("rpc", ConfigFactory.empty())
      import system.dispatcher
      try {
        val keyStore = Files.createTempDirectory("rpc").resolve("rpc.p12").toString
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString
        new ProcessBuilder(keytool, "-genkeypair", "-alias", "rpc", "-keyalg", "RSA", "-dname", "CN=127.0.0.1",
          "-ext", "SAN=ip:127.0.0.1", "-validity", "1", "-storetype", "PKCS12", "-keystore", keyStore,
          "-storepass", "secret").inheritIO().start().waitFor() shouldBe 0

        // Port 0 on both endpoints lets the OS choose, so the real ports are read from the
        // bindings.
        val config = RpcServerConfig.from(ConfigFactory.parseString(
          s"""host = "127.0.0.1", port = 0
             |tls { host = "127.0.0.1", port = 0, keyStorePass = secret, keyStore = "$keyStore" }""".stripMargin))
        def route(body: String): PartialFunction[HttpRequest, Future[HttpResponse]] = {
          // Each route answers every request with its own body, so the response shows which
          // endpoint served it.
          case _ => Future.successful(HttpResponse(entity = body))
        }
        val server = new RpcServer(config, route("plain"), route("tls"))
        val bindings = server.start()
        val httpPort = await(bindings.http).localAddress.getPort
        val httpsPort = await(bindings.https.get).localAddress.getPort

        def body(response: Future[HttpResponse]): String = await(response.flatMap(_.entity.toStrict(5.seconds))).data.utf8String

        body(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:$httpPort/"))) shouldBe "plain"

        val trusted = KeyStore.getInstance("PKCS12")
        trusted.load(new FileInputStream(keyStore), "secret".toCharArray)
        val trustManagers = TrustManagerFactory.getInstance("SunX509")
        trustManagers.init(trusted)
        val client = SSLContext.getInstance("TLS")
        // Null key managers and a null random source take the defaults; the client needs no key of
        // its own, only trust in the server's certificate.
        client.init(null, trustManagers.getTrustManagers, null)
        body(Http().singleRequest(HttpRequest(uri = s"https://127.0.0.1:$httpsPort/"),
          ConnectionContext.httpsClient(client))) shouldBe "tls"

        // Stopping gives back one result per binding, two here; after that, a request to the plain
        // port must fail.
        await(server.stop(5.seconds)) should have size 2
        an[Exception] should be thrownBy await(Http().singleRequest(HttpRequest(uri = s"http://127.0.0.1:$httpPort/")))
      } finally TestKit.shutdownActorSystem(system)
    }
  }
}
