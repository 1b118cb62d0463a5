/*
 * Checks that actions joined with + keep left-to-right order however they are grouped, that
 * NoAction vanishes from the result, and that NoAction alone yields an empty sequence.
 */
package sss.openstar.stateactor

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class ActionSpec extends AnyWordSpec with Matchers {

  "Actions" should {
    "chain in order with +, NoAction adding nothing" in {
      val (a, b, c) = (ToDisconnect("a"), ToDisconnect("b"), ToDisconnect("c"))
      (a + b + c).asSeq shouldBe Seq(a, b, c)
      (a + (b + c)).asSeq shouldBe Seq(a, b, c)
      (NoAction + a + NoAction + b).asSeq shouldBe Seq(a, b)
      NoAction.asSeq shouldBe empty
    }
  }
}
