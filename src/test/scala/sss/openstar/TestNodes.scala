/*
 * Builds test nodes whose config lays per-test settings over application.conf, each node with its
 * own data folder, port and seed.
 */
package sss.openstar

import com.typesafe.config.{Config, ConfigFactory}

import java.net.ServerSocket
import java.nio.file.Files
import scala.util.Using

object TestNodes {

  /**
   * Binding port 0 lets the OS pick a free port, which is read before the socket is closed.
   */
  def freePort(): Int = Using.resource(new ServerSocket(0))(_.getLocalPort)

  /** A node configured by application.conf with a test's overrides, its data in a new temporary folder. */
  def node(id: String, port: Int, seedPort: Int, originators: Seq[String]): Node = {
    val testConfig = ConfigFactory.load(ConfigFactory.parseString(
      s"""node.id = $id
         |node.data-folder = "${Files.createTempDirectory(id)}"
         |node.required-chain-originators = [${originators.mkString(", ")}]
         |akka.remote.artery.canonical.port = $port
         |akka.cluster.seed-nodes = ["akka://openstar@127.0.0.1:$seedPort"]
         |akka.cluster.jmx.multi-mbeans-in-same-jvm = on
         |akka.loglevel = WARNING
         |""".stripMargin).withFallback(ConfigFactory.parseResources("application.conf")))
    new Node {
      // Overriding config makes this node use the merged test settings.
      override lazy val config: Config = testConfig
    }
  }
}
