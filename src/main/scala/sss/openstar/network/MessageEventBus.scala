/*
 * Carries events between the node's actors. Class subscriptions go to Akka's event stream, and
 * code subscriptions go to a map this class keeps. publish sends every event to the stream and,
 * for an IncomingMessage, also tells the subscribers of its code. An actor subscribed both to the
 * IncomingMessage class and to its code therefore gets the message twice.
 */
package sss.openstar.network

import akka.actor.ActorRef
import akka.event.EventStream
import sss.ancillary.Logging
import sss.openstar.chains.Chains.GlobalChainIdMask
import sss.openstar.network.MessageEventBus.{BusEventClass, IncomingMessage}
import sss.openstar.{BusEvent, UniqueNodeIdentifier}

/**
  * The node's event bus, on Akka's event stream. Actors subscribe to events by class, and to messages from other
  * nodes (IncomingMessage) by their code.
  */
class MessageEventBus(eventStream: EventStream) extends Logging {

  /**
   * The volatile field lets publish read the latest map without a lock. Writes are synchronized so
   * that two concurrent subscribes cannot lose each other's update.
   */
  @volatile private var codeSubscribers = Map.empty[Byte, Set[ActorRef]]

  def subscribe(eventClass: BusEventClass)(implicit ref: ActorRef): Unit = eventStream.subscribe(ref, eventClass)

  def unsubscribe(eventClass: BusEventClass)(implicit ref: ActorRef): Unit = eventStream.unsubscribe(ref, eventClass)

  def subscribe(code: Byte)(implicit ref: ActorRef): Unit = synchronized {
    codeSubscribers += code -> (codeSubscribers.getOrElse(code, Set.empty) + ref)
  }

  def unsubscribe(code: Byte)(implicit ref: ActorRef): Unit = synchronized {
    // Unsubscribing leaves an empty set under the code rather than removing the key.
    codeSubscribers += code -> (codeSubscribers.getOrElse(code, Set.empty) - ref)
  }

  def publish(event: BusEvent): Unit = {
    log.info("Published {}", event)
    eventStream.publish(event)
    event match {
      // Delivery is a plain tell to each subscriber of the code.
      case incoming: IncomingMessage => codeSubscribers.getOrElse(incoming.code, Set.empty).foreach(_ ! incoming)
      case _ =>
    }
  }
}

object MessageEventBus {

  /**
   * Any class can be subscribed to, not only BusEvent subclasses.
   */
  type BusEventClass = Class[_]

  /** A message that the node `from` sent to this node. */
  case class IncomingMessage(chainId: GlobalChainIdMask, code: Byte, from: UniqueNodeIdentifier, msg: Any)
    extends BusEvent

  /**
   * Lets a caller subscribe or unsubscribe a whole list of classes, or of codes, in one call with
   * the implicit bus and actor.
   */
  implicit class ClassSubscriptions(classes: Seq[BusEventClass]) {
    def subscribe(implicit events: MessageEventBus, ref: ActorRef): Unit = classes.foreach(c => events.subscribe(c))
    def unsubscribe(implicit events: MessageEventBus, ref: ActorRef): Unit = classes.foreach(c => events.unsubscribe(c))
  }

  implicit class CodeSubscriptions(codes: Seq[Byte]) {
    def subscribe(implicit events: MessageEventBus, ref: ActorRef): Unit = codes.foreach(c => events.subscribe(c))
    def unsubscribe(implicit events: MessageEventBus, ref: ActorRef): Unit = codes.foreach(c => events.unsubscribe(c))
  }
}
