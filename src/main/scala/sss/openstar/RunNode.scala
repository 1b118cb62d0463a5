/*
 * Starts the node and exits with status -1 after printing any non-fatal startup exception.
 */
package sss.openstar

import scala.util.Try

object RunNode extends Node {

  def main(args: Array[String]): Unit = {
    Try(
      startNode()
    ).recover {
      case e =>
        e.printStackTrace()
        System.exit(-1)
    }
  }
}
