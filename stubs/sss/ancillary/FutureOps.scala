// Stand-in for the sss.ancillary library's future helpers: waits for a future and gives its outcome.
package sss.ancillary

import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, Future}
import scala.util.Try

object FutureOps {

  implicit class AwaitResult[T](future: Future[T]) {
    def toTry: Try[T] = Try(Await.result(future, 1.minute))
  }
}
