/*
 * Stores and reads the signatures that nodes make over one block, in a table view filtered to a
 * single block height. BlockSignatures is the interface, and BlockSignaturePersister implements it
 * on an InsertableView, turning rows into BlockSignature values with apply and values into rows
 * with asMap. writeFTx inserts a row and then reads it back by node id, so a repeat insert that
 * breaks a constraint returns the stored row instead of failing. addFTx takes the next index from
 * the view's max id, and signaturesFTx pages rows ordered by id. The FutureTx methods compose
 * inside one transaction, and the Future methods run them with dbRun.
 */
package sss.openstar.block.signature

import java.sql.SQLIntegrityConstraintViolationException
import java.util.{Arrays, Date}

import scala.concurrent.Future

import sss.ancillary.{ByteArrayComparisonOps, ByteArrayEncodedStrOps, Logging}
import sss.db.{Db, DbError, DbException, FutureTx, InsertableView, OrderAsc, Row, where}
import sss.openstar.account.NodeSigner.KeyType
import scorex.crypto.signatures.{Signature, PublicKey}
import sss.db.ops.DbOps
import sss.openstar.schemamigration.SqlSchemaNames.ColumnNames

trait BlockSignatures {
  val height: Long
  import BlockSignatures.BlockSignature
  def signatures(maxToReturn: Int): Future[Seq[BlockSignature]]
  def signaturesFTx(maxToReturn: Int): FutureTx[Seq[BlockSignature]]
  def write(blkSigs: Seq[BlockSignature]): Future[Seq[BlockSignature]]
  def write(blkSig: BlockSignature): Future[BlockSignature]
  def addFTx(signature: Signature,
             signersPublicKey: PublicKey,
             keyType: KeyType,
             nodeId: String): FutureTx[BlockSignature]

  def indexOfBlockSignatureFTx(nodeId: String): FutureTx[Option[Int]]
}

object BlockSignatures {

  case class BlockSignature(index: Int,
                            savedAt: Date,
                            height: Long,
                            nodeId: String,
                            publicKey: PublicKey,
                            keyType: KeyType,
                            signature: Signature) {

    /**
     * savedAt is stored as epoch milliseconds, which apply turns back into a Date with row.long.
     */
    val asMap: Map[String, Any] = Map(
      ColumnNames.idCol -> index,
      ColumnNames.blockHeightCol -> height,
      ColumnNames.createdAtCol -> savedAt.getTime,
      ColumnNames.signatureCol -> signature,
      ColumnNames.publicKeyCol -> publicKey,
      ColumnNames.nodeIdCol -> nodeId,
      ColumnNames.keyTypeCol -> keyType
    )
    import ByteArrayComparisonOps._

    /**
     * The public key and signature byte arrays are compared by content with isSame, since == on
     * arrays would compare references; all other fields use ==.
     */
    override def equals(obj: Any): Boolean = obj match {
      case BlockSignature(i, c, h, n, p, t, s) =>
        h == height &&
          (n == nodeId &&
            i == index &&
            c == savedAt) &&
            t == keyType &&
          p.isSame(publicKey) &&
          s.isSame(signature)
      case _ => false
    }

    import ByteArrayEncodedStrOps._
    override def toString: String = s"BlockSignature Index: $index, SavedAt: $savedAt, Height: $height," +
      s" NodeId: $nodeId, PK:${publicKey.toBase64Str}, type: $keyType" +
      s", Sig: ${signature.toBase64Str}"

    /**
     * Arrays.hashCode hashes the byte arrays by content, so two values that equals accepts also
     * get the same hash.
     */
    override def hashCode(): Int =
      height.hashCode() +
        nodeId.hashCode +
        index.hashCode() +
        savedAt.hashCode() +
        keyType.hashCode() +
        Arrays.hashCode(publicKey) +
      Arrays.hashCode(signature)
  }

  private[signature] class BlockSignaturePersister(tableName: String, override val height: Long)
                          (implicit db: Db) extends BlockSignatures with Logging {

    /**
     * Every find, page, maxId and insert through view sees only rows whose height column equals
     * this persister's height.
     */
    private val view: InsertableView = db.insertableView(tableName, where(ColumnNames.blockHeightCol -> height))
    import DbOps._
    import view.{apply => _, _}

    override def write(blkSig: BlockSignature): Future[BlockSignature] = writeFTx(blkSig).dbRun

    private def writeFTx(blkSig: BlockSignature): FutureTx[BlockSignature] = {

      // A None means the row just written could not be read back by node id, and DbException is
      // raised in place of a Row.
      def toRowOrError(r: Option[Row]): Row = r getOrElse {
        DbException(s"BlockSignature row cannot be found by nodeId after insert: $r")
      }

      val findByNodeId = where(ColumnNames.nodeIdCol -> blkSig.nodeId)

      // Because require runs inside lazyUnit, a height mismatch fails when the transaction runs;
      // for example, a persister at height 10 given a signature at height 11 fails here.
      FutureTx.lazyUnit {
        require(height == blkSig.height, "Trying to save a signature into the wrong block.")
      } flatMap { _ =>
        (view.insertNoIdentity(blkSig.asMap) flatMap { _ =>
          // The row is reread so the result holds exactly what the database stored.
          view.find(findByNodeId)
        }).map{rowOpt =>
          apply(toRowOrError(rowOpt))}

      } recoverWithDb {
        // the node's signature is already stored, return the stored one
        case c: SQLIntegrityConstraintViolationException =>
          // Writing the same node's signature twice therefore yields the row already stored, not
          // blkSig and not an error.
          view.find(findByNodeId).map{rowOpt =>
            apply(toRowOrError(rowOpt))
          }
      }
    }

    override def write(blkSigs: Seq[BlockSignature]): Future[Seq[BlockSignature]] = {
      // All writes run in one transaction through a single dbRun, and an empty input gives an
      // empty result.
      FutureTx.sequence{
        blkSigs.map(writeFTx)
      }.dbRun
    }

    override def addFTx(signature: Signature, signersPublicKey: PublicKey, keyType: KeyType, nodeId: String)
    :FutureTx[BlockSignature] = {
      // The new index is the view's max id plus one; for example, with ids 0 to 2 stored, the new
      // row gets 3.
      view.maxId.map(_ + 1).flatMap { index =>

        view.insertNoIdentity(Map(
          ColumnNames.idCol -> index,
          ColumnNames.blockHeightCol -> height,
          ColumnNames.nodeIdCol -> nodeId,
          ColumnNames.createdAtCol -> new Date().getTime,
          ColumnNames.signatureCol -> signature,
          ColumnNames.keyTypeCol -> keyType,
          ColumnNames.publicKeyCol -> signersPublicKey
        )) map {
          // insertNoIdentity yields the count of inserted rows, and only exactly one counts as
          // success.
          case 1 => index
          case _ =>
            throw new DbError(s"Failed to insert the row with id as $index and height as $height into table $name")
        }
      } flatMap {view(_)} map (apply)
    }

    override def indexOfBlockSignatureFTx(nodeId: String): FutureTx[Option[Int]] = {
      // Gives the stored index of nodeId's signature at this height, or None when that node has
      // none.
      view.find(ColumnNames.nodeIdCol -> nodeId) map {_.map(_.int(ColumnNames.idCol))}
    }

    def signaturesFTx(maxToReturn: Int): FutureTx[Seq[BlockSignature]] = {
      // Returns the first page of at most maxToReturn rows, in ascending index order.
      view.page(0, maxToReturn)(Seq(OrderAsc(ColumnNames.idCol))) map { rows =>
        rows map (apply)
      }
    }
    override def signatures(maxToReturn: Int): Future[Seq[BlockSignature]] = {
      signaturesFTx(maxToReturn).dbRun
    }

    /**
     * height is taken from the persister rather than the row, since the view only holds rows at
     * that height.
     */
    def apply(row: Row): BlockSignature = BlockSignature(
      row.int(ColumnNames.idCol),
      new Date(row.long(ColumnNames.createdAtCol)),
      height,
      row.string(ColumnNames.nodeIdCol),
      PublicKey(row.arrayByte(ColumnNames.publicKeyCol)),
      row.string(ColumnNames.keyTypeCol),
      Signature(row.arrayByte(ColumnNames.signatureCol))
    )

  }

}
