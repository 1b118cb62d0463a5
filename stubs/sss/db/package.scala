// Stand-in for the sss.db library: a small JDBC layer (used over H2) with only the members this project calls.
// Values always go to the database as JDBC parameters.
package sss

import java.sql.{Connection, DriverManager, PreparedStatement, Statement}
import java.util.concurrent.Executors
import scala.concurrent.ExecutionContext

package object db {

  /** Database work that runs later, on one connection, inside the transaction that DbOps.dbRun opens. */
  final class FutureTx[+T](private[db] val run: Connection => T) {
    def map[B](f: T => B): FutureTx[B] = new FutureTx(c => f(run(c)))
    def flatMap[B](f: T => FutureTx[B]): FutureTx[B] = new FutureTx(c => f(run(c)).run(c))
  }

  /** A row; column names are matched without case and asMap keys are lower case. */
  class Row(values: Map[String, Any]) {
    val asMap: Map[String, Any] = values.map { case (col, v) => col.toLowerCase -> v }
    private def get(col: String): Any = asMap(col.toLowerCase)
    def string(col: String): String = get(col).asInstanceOf[String]
    def arrayByte(col: String): Array[Byte] = get(col).asInstanceOf[Array[Byte]]
    def byte(col: String): Byte = get(col).asInstanceOf[Number].byteValue
    def long(col: String): Long = get(col).asInstanceOf[Number].longValue
  }

  class Where(val params: Seq[(String, Any)], orderBy: Seq[String] = Nil) {
    def orderAsc(cols: String*): Where = new Where(params, cols)

    private[db] def sql: String =
      (if (params.isEmpty) "" else params.map(_._1 + " = ?").mkString(" WHERE ", " AND ", "")) +
        (if (orderBy.isEmpty) "" else orderBy.mkString(" ORDER BY ", ", ", ""))
  }

  object where {
    def apply(params: (String, Any)*): Where = new Where(params)
    def orderAsc(cols: String*): Where = new Where(Nil, cols)
  }

  /** A table whose rows carry a generated `id` column. */
  class Table(name: String) {

    private def statement[T](sql: String, params: Seq[Any], keys: Boolean = false)(
        f: PreparedStatement => T): FutureTx[T] = new FutureTx({ c =>
      val ps = c.prepareStatement(sql, if (keys) Statement.RETURN_GENERATED_KEYS else Statement.NO_GENERATED_KEYS)
      try {
        params.zipWithIndex.foreach { case (v, i) => ps.setObject(i + 1, v) }
        f(ps)
      } finally ps.close()
    })

    def filter(w: Where): FutureTx[Seq[Row]] =
      statement(s"SELECT * FROM $name${w.sql}", w.params.map(_._2)) { ps =>
        val rs = ps.executeQuery()
        val cols = (1 to rs.getMetaData.getColumnCount).map(rs.getMetaData.getColumnLabel)
        Iterator.continually(rs.next()).takeWhile(identity)
          .map(_ => new Row(cols.map(col => col -> rs.getObject(col)).toMap)).toList
      }

    def map[B](f: Row => B, w: Where = where()): FutureTx[Seq[B]] = filter(w).map(_.map(f))

    def delete(w: Where): FutureTx[Int] =
      statement(s"DELETE FROM $name${w.sql}", w.params.map(_._2))(_.executeUpdate())

    def maxId: FutureTx[Long] =
      statement(s"SELECT COALESCE(MAX(id), 0) FROM $name", Nil) { ps =>
        val rs = ps.executeQuery()
        rs.next()
        rs.getLong(1)
      }

    /** Inserts the values and gives back the stored row, with its generated id. */
    def insert(values: Map[String, Any]): FutureTx[Row] = {
      val (cols, vals) = values.toSeq.unzip
      statement(s"INSERT INTO $name (${cols.mkString(", ")}) VALUES (${cols.map(_ => "?").mkString(", ")})",
        vals, keys = true) { ps =>
        ps.executeUpdate()
        val keys = ps.getGeneratedKeys
        keys.next()
        keys.getLong(1)
      }.flatMap(byId)
    }

    /** Updates the row that the `id` among the values names, and gives it back. */
    def updateRow(values: Map[String, Any]): FutureTx[Row] = {
      val (cols, vals) = (values - "id").toSeq.unzip
      statement(s"UPDATE $name SET ${cols.map(_ + " = ?").mkString(", ")} WHERE id = ?", vals :+ values("id"))(
        _.executeUpdate()).flatMap(_ => byId(values("id")))
    }

    private def byId(id: Any): FutureTx[Row] = filter(where("id" -> id)).map(_.head)
  }

  class Db(url: String) {

    object asyncRunContext {
      implicit val ec: ExecutionContext = ExecutionContext.fromExecutor(Executors.newCachedThreadPool { r =>
        val thread = new Thread(r, "db")
        thread.setDaemon(true)
        thread
      })
    }

    def table(name: String): Table = new Table(name)

    /** Runs a script of ;-separated statements. */
    def executeSql(script: String): Unit = run(new FutureTx(_.createStatement().execute(script)))

    /** Runs the work in one transaction: committed when it ends, rolled back when it throws. */
    private[db] def run[T](tx: FutureTx[T]): T = {
      val c = DriverManager.getConnection(url)
      try {
        c.setAutoCommit(false)
        val result = tx.run(c)
        c.commit()
        result
      } catch {
        case e: Throwable =>
          c.rollback()
          throw e
      } finally c.close()
    }
  }

  object Db {
    def apply(url: String): Db = new Db(url)
  }
}
