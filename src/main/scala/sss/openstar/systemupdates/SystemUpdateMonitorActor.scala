package sss.openstar.systemupdates

import akka.actor.Status.Failure
import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Props, Timers}
import akka.pattern.pipe
import sss.db.Db
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.account.NodeIdentity
import sss.openstar.actor.SystemPanic
import sss.openstar.chains.TxWriterActor.InternalCommit
import sss.openstar.controller.Utils
import sss.openstar.network.MessageEventBus
import sss.openstar.systemledger.SystemService.UpdateProposal
import sss.openstar.systemledger.{PreparedToUpdate, SystemServiceQuery}
import sss.openstar.systemupdates.SystemUpdateMonitorActor.CheckForUpdates
import sss.openstar.systemupdates.SystemUpdateTracker._
import sss.openstar.tools.SendTxSupport.SendTx

import scala.concurrent.duration.FiniteDuration

/**
  * SystemUpdateMonitorActor - monitors the system ledger for
  * system update proposals.  It integrates with a [[SystemUpdateTracker]] which
  * actually maintains and performs the tracking.  The actor schedules `CheckForUpdates`
  * operations on itself to call the SystemUpdateTracker in a non blocking manor.
  * It watches the results of SystemUpdateTracker api calls and updates its state accordingly.
  *
  * Some of the updates will cause the system to exit.  This
  * is the case when an update has been prepared locally AND the update preparation
  * has subsequently been confirmed as complete on the ledger.
  */
class SystemUpdateMonitorActor(systemUpdateTracker: SystemUpdateTracker,
                               currentBlockHeight: () => Long,
                               systemLedgerOwners: () => Set[UniqueNodeIdentifier],
                               systemServiceQuery: SystemServiceQuery,
                               checkInterval: FiniteDuration)(implicit eventBus: MessageEventBus,
                                                              sendTx: SendTx,
                                                              nodeIdentity: NodeIdentity,
                                                              db: Db) extends Actor with ActorLogging with Timers with SystemPanic {

  import context.dispatcher

  override def preStart(): Unit = {
    super.preStart()
    // The class is the timer key, so re-arming replaces any pending check and at most one
    // CheckForUpdates is queued. Only the None, Failure and PreparedForProposal cases re-arm it;
    // every other step continues through the result piped to self.
    timers.startSingleTimer(classOf[SystemUpdateMonitorActor], CheckForUpdates, checkInterval)
    log.info("SystemUpdateMonitorActor started...checking for updates every {}", checkInterval)
  }

  /**
   * Not calling super means unmatched messages, including unexpected sendTx results, are only
   * logged and never published as UnhandledMessage.
   */
  override def unhandled(message: Any): Unit = {
    log.info("SystemUpdateMonitorActor unhandled {}", message)
  }

  /**
   * Owners are re-read on each call, so a change in ownership applies at the next downloaded
   * proposal.
   */
  private def nodeIsSystemLedgerOwner(): Boolean = systemLedgerOwners().contains(nodeIdentity.id)

  private def hasAlreadySigned(uniqueProposalId: String) = {
    systemServiceQuery.getSignatories(uniqueProposalId)
      .map(_.contains(nodeIdentity.id))
  }

  override def receive: Receive = {

    case CheckForUpdates =>
      systemUpdateTracker
        .findLast()
        .map{ last =>
          log.info("Current last is {}", last)
          last
        }
        .pipeTo(self)

    //No update is being tracked locally, look for the first proposal on the system ledger that isn't supported yet
    case NoUpdates =>
      val proposal = for {
        proposals <- systemServiceQuery.listProposals()
        supportedEras <- systemUpdateTracker.listSupportedEras
        supportedErasSet = supportedEras.toSet
        // dropWhile skips only the leading run of supported proposals; a supported proposal after
        // an unsupported one is kept.
        unsupportedProposals = proposals.dropWhile(p => supportedErasSet.contains(p.uniqueUpdateIdentifier))
      } yield unsupportedProposals.headOption

      proposal.pipeTo(self)

    //There is at least one proposal to update what version of verifiers I support
    //Note it with the system update tracker
    case Some(proposal: UpdateProposal) =>
      systemUpdateTracker.note(proposal)
        .pipeTo(self)

    // No proposal to act on, so wait a full interval before polling again.
    case None =>
      timers.startSingleTimer(classOf[SystemUpdateMonitorActor], CheckForUpdates, checkInterval)

    //A noted proposal, download its update
    case notedProposal: NotedProposal =>
      systemUpdateTracker
        .download(notedProposal)(context.system)
        .pipeTo(self)

    //If system owner, sign the downloaded proposal, update state as prepared, we are done
    case downloadedProposal: DownloadedProposal if nodeIsSystemLedgerOwner() =>

      //check to see if we have already voted..
      hasAlreadySigned(downloadedProposal.uniqueProposalId) flatMap {
        // This node has already voted, so go straight to prepared without signing again.
        case true =>
          systemUpdateTracker
            .setPrepared(downloadedProposal.uniqueProposalId)

        case false =>
          // The current height goes into the signed item, so signing the same proposal at
          // different heights yields distinct items.
          val replayDefeating = currentBlockHeight()
          val tx = PreparedToUpdate(replayDefeating, downloadedProposal.uniqueProposalId)
          // The send result is paired with the proposal so the InternalCommit case knows which
          // proposal to mark prepared.
          Utils.signedSystemLedgerItem(nodeIdentity, tx)
            .flatMap(sendTx(_).map(res => ( res, downloadedProposal)))
      } pipeTo self

    //If not a system owner set state to prepared.
    case downloadedProposal: DownloadedProposal =>
      systemUpdateTracker
        .setPrepared(downloadedProposal.uniqueProposalId)
        .pipeTo(self)

    // pipeTo turns a failed future into Status.Failure; without re-arming here, polling would stop
    // for good.
    case Failure(cause) =>
      //some future failed, log the info and re-schedule as the system may recover
      log.error("Future failure: {}", cause)
      timers.startSingleTimer(classOf[SystemUpdateMonitorActor], CheckForUpdates, checkInterval)

    //A successful commit of prepared has occurred on the ledger - set internal state to prepared
    case (_ : InternalCommit , downloadedProposal: DownloadedProposal) =>
      systemUpdateTracker
        .setPrepared(downloadedProposal.uniqueProposalId)
        .pipeTo(self)

    //When update preparation is complete on the ledger, copy the update to the auto update folder and exit
    case preparedForProposal: PreparedForProposal =>
      systemServiceQuery.isUpdatePreparationComplete(preparedForProposal.uniqueProposalId)
        .map { isComplete =>
          if (isComplete) {
            // Exit only when the copy succeeded; otherwise the timer below retries at the next
            // interval.
            if (systemUpdateTracker.copyToAutoUpdateFolder(preparedForProposal.uniqueProposalId)){
              log.info(s"System exiting to trigger auto update ${preparedForProposal.uniqueProposalId}")
              // This runs in a future callback, not on the actor's own thread.
              systemExit()
            }
          }
        }
      // Re-armed whether or not preparation is complete, so an incomplete one is re-checked every
      // interval.
      timers.startSingleTimer(classOf[SystemUpdateMonitorActor], CheckForUpdates, checkInterval)

    case completedProposal: CompletedProposal =>
      systemServiceQuery
        .nextProposal(completedProposal.uniqueProposalId)
        .pipeTo(self)

  }

}

object SystemUpdateMonitorActor {

  case object CheckForUpdates

  def props(systemUpdateTracker: SystemUpdateTracker,
            currentBlockHeight: () => Long,
            systemLedgerOwners: () => Set[UniqueNodeIdentifier],
            systemServiceQuery: SystemServiceQuery,
            checkInterval: FiniteDuration)(implicit eventBus: MessageEventBus,
                                           sendTx: SendTx,
                                           nodeIdentity: NodeIdentity, db: Db): Props =
    Props(new SystemUpdateMonitorActor(
      systemUpdateTracker,
      currentBlockHeight,
      systemLedgerOwners,
      systemServiceQuery,
      checkInterval))

  def apply(props: Props)(implicit ac: ActorContext): ActorRef = ac.actorOf(props)

}
