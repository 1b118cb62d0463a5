// Stand-in for the sss.db library's runners: a FutureTx runs in one JDBC transaction.
package sss.db.ops

import sss.db.{Db, FutureTx}

import scala.concurrent.Future

object DbOps {

  implicit class DbRunOps[T](tx: FutureTx[T])(implicit db: Db) {
    def dbRun(): Future[T] = Future(db.run(tx))(db.asyncRunContext.ec)
    def dbRunSyncGet: T = db.run(tx)
  }
}
