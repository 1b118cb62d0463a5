/*
 * Runs application logic as a chain of state functions inside an Akka actor: each Event goes to
 * the current State, which returns the next State plus actions that the actor then carries out.
 * The companion builds the actor from the implicit bus, sender, disconnect function and chain
 * mask. preStart subscribes it to the given classes and codes on the bus. Akka receive timeouts
 * are turned into a ReceiveTimeoutEvent, so state functions see them as ordinary events.
 */
package sss.openstar.stateactor

import akka.actor.{Actor, ActorContext, ActorLogging, ActorRef, Props, ReceiveTimeout}
import sss.openstar.Event
import sss.openstar.UniqueNodeIdentifier
import sss.openstar.actor.SystemPanic
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.controller.Send
import sss.openstar.network.MessageEventBus
import sss.openstar.network.MessageEventBus._

/**
  * The State Actor takes a set closures / functions that represent application state.
  * The actor itself has no state, but the functions the actor has been initialised with
  * are the state. Each function will handle a meesage / event, perform actions (like send a message)
  * and then return the next state (function).
  */
object StateActor {
  /**
   * Called with the node id whenever a state returns a ToDisconnect action.
   */
  type Disconnect = UniqueNodeIdentifier => Unit

  case object ReceiveTimeoutEvent extends Event

  def apply[A](initialState: State[A],
              name: String,
              classEventsToSubscribeTo: Seq[Class[_]] = Seq(),
              codeEventsToSubscribeTo: Seq[Byte] = Seq())(
      implicit actorContext: ActorContext,
      eventMessageBus: MessageEventBus,
      send: Send,
      disconnect: Disconnect,
      chainIdMask: GlobalChainIdMask
  ): ActorRef =
    actorContext.actorOf(
      Props(
        classOf[StateActor[A]],
        initialState,
        classEventsToSubscribeTo,
        codeEventsToSubscribeTo,
        eventMessageBus,
        send,
        disconnect,
        chainIdMask
      ),
      name
    )
}

/**
 * The only mutable field, replaced after every Event by the state function's result.
 */
class StateActor[A](protected var state: State[A],
                    classEventsToSubscribeTo: Seq[BusEventClass],
                    codeEventsToSubscribeTo: Seq[Byte])(
    implicit eventMessageBus: MessageEventBus,
    send: Send,
    disconnect: StateActor.Disconnect,
    chainIdMask: GlobalChainIdMask
) extends Actor
    with ActorLogging
    with SystemPanic {

  log.debug(s"a StateActor Starts up ")

  override def preStart(): Unit = {
    super.preStart()
    classEventsToSubscribeTo.subscribe
    codeEventsToSubscribeTo.subscribe
  }

  override def receive: Receive = {
    case ReceiveTimeout =>
      // Sent back to self as an Event so it passes through the current state like any other
      // message.
      self ! StateActor.ReceiveTimeoutEvent
    case event: Event =>
      val (newState, action) = state(event)

      val actions = action.asSeq

      // Assigned before the actions run, so if an action throws, the new state has already been
      // kept.
      state = newState
      log.debug(s"state ${self.path.name} now $newState after event $event, next actions $actions")

      actions foreach {
        case ToPublish(msg, _)        => eventMessageBus.publish(msg)
        case ToSend(code, msg, to, _) => send(code, msg, to)
        case ToSubscribeClass(eventClass, _) =>
          eventClass.subscribe
        case ToSubscribeCode(msgCode, _) =>
          msgCode.subscribe
        case ToUnSubscribeClass(eventClass, _) =>
          eventClass.unsubscribe
        case ToUnSubscribeCode(msgCode, _) =>
          msgCode.unsubscribe
        case ToDisconnect(nodeId, _) =>
          disconnect(nodeId)
        case SetReceiveTimeout(duration, _) =>
          context.setReceiveTimeout(duration)
        // The scheduled event arrives later as a normal message and is handled by whichever state
        // is current then.
        case Schedule(duration, event, _) =>
          context.system.scheduler
            .scheduleOnce(duration, self, event)(context.dispatcher, self)
        case NoAction =>
      }
  }

  /**
   * Messages that are not Events end up here and are only logged at warning level.
   */
  override def unhandled(message: Any): Unit = {
    log.warning("Unhandled in StateActor: {}", message)
  }

}
