package sss

package object openstar {

  type UniqueNodeIdentifier = String

  /** Anything a state or actor of the node handles. */
  trait Event

  /** An event that goes out on the MessageEventBus. */
  trait BusEvent extends Event
}
