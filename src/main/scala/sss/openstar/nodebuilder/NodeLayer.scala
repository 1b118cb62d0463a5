/*
 * Wires a node together from config. Lazy vals build the database, key, ledgers, update tracker
 * and actor system when first used. The implementing class supplies the table tag, the message
 * decoder and the schema migration. startNodeLayer first runs the auto-update check, then creates
 * the network actor at the top level so that other nodes' netSend can find it. Last, it creates a
 * parent actor named node, whose constructor starts the sync monitor, startup hooks, update
 * monitor and leader election with its own context in implicit scope.
 */
package sss.openstar.nodebuilder

import akka.actor.{Actor, ActorSystem, Props}
import akka.cluster.Cluster
import com.typesafe.config.{Config, ConfigFactory}
import sss.ancillary.Logging
import sss.db.ops.DbOps.DbRunOps
import sss.db.Db
import sss.openstar.account.{NodeIdentity, NodeSigner, NodeVerifier}
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.{LeaderElectionActor, QuorumFollowersSyncedMonitor}
import sss.openstar.controller.Send
import sss.openstar.eventbus.MessageInfo
import sss.openstar.ledger.LedgerId
import sss.openstar.network.{ClusterNetwork, MessageEventBus}
import sss.openstar.oracleownerledger.OracleOwnerLedger
import sss.openstar.schemamigration.SqlSchemaNames.TableNames
import sss.openstar.schemamigration.dynamic.GlobalTableNameTag
import sss.openstar.startuphooks.ClaimLedgerOwnership
import sss.openstar.startuphooks.ClaimLedgerOwnership.ClaimLedgerFor
import sss.openstar.systemledger.{SystemLedger, SystemServiceQuery}
import sss.openstar.systemupdates.{AutoUpdate, DownloadUpdate, SystemUpdateMonitorActor, SystemUpdateTracker}
import sss.openstar.tools.SendTxSupport
import sss.openstar.tools.SendTxSupport.SendTx
import sss.openstar.{MessageKeys, StartupHooks, UniqueNodeIdentifier}

import java.nio.file.Path
import scala.concurrent.duration.FiniteDuration
import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.jdk.DurationConverters._
import scala.util.{Try, Using}

/**
  * Builds the node from its config (the `node` block, and `akka` for the cluster) and starts it.
  */
trait NodeLayer extends Logging {

  val globalTagTableName: GlobalTableNameTag
  protected val blocksPerTable: Int
  protected val tablePartitionsCount: Int

  def migrateSqlSchema(): Unit

  def decoder: Byte => Option[MessageInfo]

  lazy val config: Config = ConfigFactory.load()
  private lazy val nodeConfig = config.getConfig("node")

  lazy val nodeId: UniqueNodeIdentifier = nodeConfig.getString("id")
  /**
   * chain-id is read as an Int and cut to one byte, so larger values wrap: 257 becomes 1.
   */
  lazy val chainId: GlobalChainIdMask = nodeConfig.getInt("chain-id").toByte
  lazy val dataFolder: Path = Path.of(nodeConfig.getString("data-folder")).toAbsolutePath
  lazy val requiredChainOriginatorIds: Seq[UniqueNodeIdentifier] =
    // The order matters: LeaderElectionActor makes the first up id in this list the leader.
    nodeConfig.getStringList("required-chain-originators").asScala.toSeq
  val identityLedgerId: LedgerId = MessageKeys.IdentityLedger

  /**
   * DB_CLOSE_DELAY=-1 keeps the H2 database open for the life of the JVM, even when no connection
   * is open.
   */
  implicit lazy val db: Db = Db(s"jdbc:h2:file:${dataFolder.resolve("node")};DB_CLOSE_DELAY=-1")

  /**
   * NodeSigner makes the key file in the data folder when it is missing, so a wiped folder gives
   * the node a new key.
   */
  lazy val nodeIdentity: NodeIdentity = NodeIdentity(nodeId, "default", NodeVerifier(NodeSigner(dataFolder)))

  lazy val ownerLedger = new OracleOwnerLedger
  lazy val systemServiceQuery = new SystemServiceQuery(ownerLedger)
  private lazy val chainTable = db.table(TableNames.chainTableName(globalTagTableName))

  /**
   * Entries are routed to a ledger's apply by ledger id: owner-ledger claims and system-ledger
   * entries.
   */
  lazy val sendTx: SendTx = SendTxSupport(
    Map(MessageKeys.OracleLedgerOwnerLedger -> ownerLedger.apply, MessageKeys.SystemLedger -> new SystemLedger().apply),
    chainTable,
    chainId)

  /**
   * The highest id in the chain table is taken as the block height.
   */
  def currentBlockHeight(): Long = chainTable.maxId.dbRunSyncGet

  def migrateSqlSchema(tag: GlobalTableNameTag): Unit =
    // Every literal ${tag} in schema.sql is replaced by the tag; the string has no s prefix, so
    // Scala does not interpolate it. Each chain thereby gets its own tables, such as
    // blockchain_<tag>.
    db.executeSql(Using.resource(Source.fromResource("schema.sql"))(_.mkString).replace("${tag}", tag))

  def initializeLedgerOwners(ids: Seq[UniqueNodeIdentifier], ledgerId: LedgerId): Try[Unit] =
    ownerLedger.initializeLedgerOwners(ids, ledgerId)

  lazy val autoUpdate: AutoUpdate = new AutoUpdate {
    override val rootAutoUpdateFolder: Path = Path.of(nodeConfig.getString("auto-update.root-folder"))
    override val rootTargetFolder: Path = Path.of(nodeConfig.getString("auto-update.target-folder"))
    // autoUpdate and tracker refer to each other. Both are lazy, and this closure reads tracker
    // only when it runs, so whichever is touched first can build the other.
    override val markUpdateComplete: MarkUpdateComplete = () => tracker.setLastCompleted()
  }

  lazy val tracker = new SystemUpdateTracker(
    DownloadUpdate,
    autoUpdate.folderContainingAutoUpdates,
    nodeConfig.getString("auto-update.download-folder"))

  /**
   * getDuration accepts HOCON durations such as 10 minutes.
   */
  lazy val checkInterval: FiniteDuration = nodeConfig.getDuration("auto-update.check-interval").toScala

  /** The configured claims that name this node as the owner. */
  lazy val claims: Seq[ClaimLedgerFor] = nodeConfig.getConfigList("claims").asScala.toSeq.flatMap { claim =>
    // flatMap keeps only what makeValidClaimLedger yields, so a claim for which it yields nothing
    // is left out.
    ClaimLedgerOwnership.makeValidClaimLedger(
      claim.getInt("ledger-id").toByte,
      claim.getString("owner"),
      nodeIdentity,
      claim.getStringList("other-owners").asScala.toSeq)
  }

  /**
   * The actor system takes the whole config, so the akka cluster settings come from the same file
   * as node.
   */
  implicit lazy val actorSystem: ActorSystem = ActorSystem("openstar", config)
  lazy val messageEventBus = new MessageEventBus(actorSystem.eventStream)

  /**
   * Read afresh on each call, so the update monitor sees the owners as currently stored.
   */
  def systemLedgerOwners(): Set[UniqueNodeIdentifier] = ownerLedger.owners(MessageKeys.SystemLedger).dbRunSyncGet.toSet

  def startNodeLayer(): Unit = {
    // The auto-update check runs before any of the actors below are created.
    log.info(s"Auto update at start applied an update: ${autoUpdate.autoUpdateOk()}")

    implicit val events: MessageEventBus = messageEventBus
    implicit val chain: GlobalChainIdMask = chainId
    implicit val thisNodeId: UniqueNodeIdentifier = nodeId
    implicit val identity: NodeIdentity = nodeIdentity
    implicit val txSender: SendTx = sendTx

    val cluster = Cluster(actorSystem)
    // Created at the top level under ClusterNetwork.name, the path that netSend on other nodes
    // addresses.
    actorSystem.actorOf(ClusterNetwork.props(decoder), ClusterNetwork.name)
    // Send encodes with the same decoder table that the network actor decodes with.
    implicit val send: Send = Send(ClusterNetwork.netSend(cluster, nodeId), new Send.ToSerializedMessage(decoder))

    actorSystem.actorOf(Props(new Actor {
      QuorumFollowersSyncedMonitor(ClusterNetwork.disconnect(cluster))
      StartupHooks(StartupHooks.props(
        new ClaimLedgerOwnership(claims, MessageKeys.OracleLedgerOwnerLedger, StartupHooks.terminatingHook)
          .claimLedgerReceive))
      SystemUpdateMonitorActor(SystemUpdateMonitorActor.props(
        tracker, () => currentBlockHeight(), () => systemLedgerOwners(), systemServiceQuery, checkInterval))
      LeaderElectionActor(nodeId, requiredChainOriginatorIds, () => currentBlockHeight())

      // The parent handles nothing itself; it exists so that the children are created under one
      // actor named node.
      override def receive: Receive = Actor.emptyBehavior
    }), "node")
  }
}
