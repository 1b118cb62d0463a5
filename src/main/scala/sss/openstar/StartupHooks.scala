/*
 * Runs a chain of startup hooks once this chain is ready. The StartupHooks actor waits for a
 * Synchronized or BlockChainReady event carrying its chainId, then sends itself DoNextHook, which
 * swaps in the first hook's behaviour. A hook using NextHookImpl becomes the next hook on HookDone
 * and re-sends DoNextHook to it. terminatingHook stops the actor, and postStop then publishes
 * HookDone on the bus.
 */
package sss.openstar

import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Props}
import sss.openstar.block.Synchronized
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.chains.QuorumFollowersSyncedMonitor.BlockChainReady
import sss.openstar.network.MessageEventBus

import scala.concurrent.duration.DurationInt

object StartupHooks {
  type NextHook = (ActorRef, ActorContext) => Actor.Receive

  def terminatingHook(actorRef: ActorRef, context: ActorContext): Actor.Receive = {
    case DoNextHook => context.stop(actorRef)
  }

  trait NextHookImpl {
    val nextHook: NextHook
    def handleHookDone(self: ActorRef, context: ActorContext): Actor.Receive = {
      case HookDone =>
        // Becoming the next hook before sending DoNextHook makes the new behaviour, not this one,
        // receive that message.
        context.become(nextHook(self, context))
        self ! DoNextHook
    }
  }

  def props(firstHook: NextHook)(
      implicit eventBus: MessageEventBus,
      chainId: GlobalChainIdMask): Props =
    Props(new StartupHooks(firstHook))

  def apply(props: Props)(implicit actorContext: ActorContext): ActorRef =
    actorContext.actorOf(props, "StartupHooks")

  case object HookDone extends BusEvent

  case object DoNextHook
}

class StartupHooks(firstHook: StartupHooks.NextHook)(
    implicit events: MessageEventBus,
    chainId: GlobalChainIdMask)
    extends Actor
    with ActorLogging {

  /**
   * Set by the first readiness event, so a later Synchronized or BlockChainReady cannot start the
   * hooks a second time.
   */
  private var alreadyDone: Boolean = false

  override def preStart(): Unit = {
    super.preStart()
    events.subscribe(classOf[BlockChainReady])
    events.subscribe(classOf[Synchronized])
  }

  override def postStop(): Unit = {
    super.postStop()
    events.publish(StartupHooks.HookDone)
  }

  import context.dispatcher

  import StartupHooks._

  override def receive: Receive = {

    // The backquoted chainId matches only events for this actor's chain; Synchronized delays the
    // first hook by 5 seconds, while BlockChainReady starts it at once.
    case Synchronized(`chainId`, _) if !alreadyDone =>
      context.system.scheduler.scheduleOnce(5.seconds, self, DoNextHook)
      alreadyDone = true

    case BlockChainReady(`chainId`, _) if !alreadyDone =>
      self ! DoNextHook
      alreadyDone = true

    case DoNextHook =>
      context.become(firstHook(self, context))
      self ! DoNextHook

  }
}
