/*
 * Downloads a URI with Resty and streams the response bytes into a file while hashing the same
 * bytes with SHA-256, returning the digest as a Digest32. The stream is fanned out so that the
 * file sink and the digest sink both receive every element, and the result waits for the file
 * write before it reads the digest.
 */
package sss.openstar.systemupdates

import java.nio.file.Path

import akka.actor.ActorSystem
import akka.http.scaladsl.model.Uri
import akka.stream.{IOResult, Materializer}
import akka.stream.scaladsl.{FileIO, Keep, Sink, StreamConverters}
import akka.util.ByteString
import sss.openstar.hash.Digest32
import us.monoid.web.Resty

import scala.concurrent.Future

trait DownloadUpdate {

  val uriSeparator = '/'

  def download(uri: Uri, pathToFile: Path)(
    implicit ac: ActorSystem): Future[Digest32]
}

object DownloadUpdate extends DownloadUpdate {

  private def makeFileSink(
    pathToFile: Path): Sink[ByteString, Future[IOResult]] = {
    FileIO.toPath(pathToFile)
  }

  private lazy val httpClient: Resty = new Resty()

  /**
    * Download the uri into the file, computing the SHA-256 digest while streaming.
    *
    * @param uri    The location of the update
    * @return A future containing the message digest of the file.
    */
  def download(uri: Uri, pathToFile: Path)(implicit ac: ActorSystem): Future[Digest32] = {

    implicit  val mat = Materializer.matFromSystem
    implicit val ec = ac.dispatcher

    val sink: Sink[ByteString, Future[IOResult]] = makeFileSink(pathToFile)

    val inputStreamSource = StreamConverters.fromInputStream(() => httpClient.bytes(uri.toString).stream())

    // alsoToMat copies each element to the file sink and keeps its IOResult, and Keep.both pairs
    // that with the digest future.
    val (ioFut, messageDigestFut): (Future[IOResult], Future[java.security.MessageDigest]) = inputStreamSource
      .alsoToMat(sink)(Keep.right)
      .toMat(DigestStream.sha2Sink)(Keep.both)
      .run()

    // A failed file write fails the whole result before any digest is produced.
    for {
      _ <- ioFut
      md <- messageDigestFut
    } yield Digest32(md.digest())

  }
}
