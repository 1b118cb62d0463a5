/*
 * A small state-machine vocabulary: a State maps each incoming Event to a next state plus an
 * Action, and Actions describe effects to carry out, such as publishing, sending, scheduling,
 * subscribing, disconnecting or setting a timeout. Each Action can hold a follow-up in next, so
 * several actions form a singly linked chain. Chains are built with + and flattened into a Seq by
 * asSeq, with NoAction as the empty element. StateOps lets a (state, action) pair be applied to
 * further events, accumulating the actions of every step in order.
 */
package sss.openstar
import scala.concurrent.duration.Duration
import scala.concurrent.duration.FiniteDuration
import sss.ancillary.Logging
import sss.openstar.network.MessageEventBus.BusEventClass
import scala.reflect.runtime.universe.TypeTag

package object stateactor{

  val NoActions: Seq[Action] = Seq.empty

  sealed trait Action {
    val isEmpty: Boolean = false
    // Copy of this action with its chained follow-up action replaced
    protected def shimCopy(actionOpt: Option[Action]): Action
    protected val next: Option[Action]

    // Attaches other at the end of the chain of follow-up actions
    private def append(other: Action): Action = {
      // Recurses to the last link and rebuilds each link through shimCopy, so the receiver's chain
      // is left unchanged. An empty other leaves the tail as it is.
      if(next.isDefined) {
        shimCopy(Option(next.get append other))
      } else {
        if(other.isEmpty) this
        else shimCopy(Option(other))
      }
    }

    /**
     * Splits the chain into standalone actions with next cleared. For example, ToPublish(e) +
     * Schedule(d, ev) gives Seq(ToPublish(e), Schedule(d, ev)), and NoAction on its own gives an
     * empty Seq.
     */
    def asSeq: Seq[Action] = {
      if(next.isDefined) shimCopy(None) +: next.get.asSeq
      else if(isEmpty) Seq()
      else Seq(this)
    }

    def +(other: Action): Action = append(other)
  }

  case object NoAction extends Action {
    override val isEmpty: Boolean = true
    /**
     * Given a follow-up, NoAction gives back that action itself, so NoAction + x is x and NoAction
     * is the identity for +.
     */
    override protected def shimCopy(actionOpt: Option[Action]): Action = actionOpt match {
      case None => this
      case Some(action) => action
    }
    override protected val next: Option[Action] = None
  }

  type Actions = Seq[Action]

  case class PublishedEvent[A](value:BusEvent) extends Event

  case class Schedule(duration: FiniteDuration,
                      a: Event,
                      next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }

  case class SetReceiveTimeout(duration: Duration, next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }

  case class ToDisconnect(nodeId:UniqueNodeIdentifier, next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }

  case class ToUnSubscribeCode(value:Seq[Byte], next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }
  case class ToSubscribeCode(value:Seq[Byte], next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }
  case class ToUnSubscribeClass(value:Seq[BusEventClass], next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }
  case class ToSubscribeClass(value:Seq[BusEventClass], next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }

  case class ToSend[A : TypeTag](code: Byte, a:A, to: Set[UniqueNodeIdentifier], next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }

  case class ToPublish(value:BusEvent, next: Option[Action] = None) extends Action {
    override def shimCopy(actionOpt: Option[Action]): Action =
      this.copy(next = actionOpt)
  }

  trait State[A] extends Logging {
    type Handler = PartialFunction[Event, (State[A], Action)]
    /**
     * Events that handle does not match fall through to defaultHandler, which matches everything,
     * so every event gets a result.
     */
    def apply(e:Event): (_ <: State[A], Action) = handle orElse defaultHandler apply e
    /**
     * A val fixed when the state is constructed, so it always pairs that same instance with
     * NoAction.
     */
    val NoChange: (State[A], Action) = (this, NoAction)
    def onlyAction(action:Action) = (this, action)
    def handle: Handler = defaultHandler
    val defaultHandler: Handler = {
      case e =>
        log.debug(s"state not handling ${e.toString}")
        (this, NoAction)
    }
  }

  implicit class OpenstarEventOps[A](p: BusEvent) {
    def toPublish: Action = ToPublish( p)
  }

  implicit class StateOps[A](p: (_ <: State[A], Action)) {
    /**
     * Applies the event to the state held in the pair and appends the resulting action after the
     * pair's action, so s(e1)(e2) keeps the actions of both steps in order.
     */
    def apply(e:Event):(_ <: State[A], Action) = {
      val (s, es) = p._1.apply(e)
      (s , p._2 + es)
    }
  }

}
