package sss.openstar.util

import java.nio.file.{Files, Path, StandardCopyOption}
import scala.jdk.CollectionConverters._
import scala.util.Using

object FileUtils {

  private def children(folder: Path): Seq[Path] = Using.resource(Files.list(folder))(_.iterator.asScala.toList)

  /** Deletes the file or folder with all it holds; false when there was nothing to delete. */
  def deleteAll(path: Path): Boolean = Files.exists(path) && {
    if (Files.isDirectory(path)) children(path).foreach(deleteAll)
    Files.delete(path)
    true
  }

  def pathLast(path: Path): String = path.getFileName.toString

  /** Copies the folder into `into`, as `into/<folder's name>`. */
  def copyFolder(folder: Path, into: Path): Unit = copyFolderContents(folder, into.resolve(pathLast(folder)), Seq())

  /** Deletes all the folder holds and keeps the folder; false when there is no such folder. */
  def deleteContents(folder: Path): Boolean = Files.isDirectory(folder) && {
    children(folder).foreach(deleteAll)
    true
  }

  /** Copies what `from` holds, but for the names in excludes, into `to`, which it makes. */
  def copyFolderContents(from: Path, to: Path, excludes: Seq[String]): Unit = {
    Files.createDirectories(to)
    children(from).filterNot(p => excludes.contains(pathLast(p))).foreach { p =>
      if (Files.isDirectory(p)) copyFolderContents(p, to.resolve(pathLast(p)), Seq())
      else Files.copy(p, to.resolve(pathLast(p)), StandardCopyOption.REPLACE_EXISTING)
    }
  }
}
