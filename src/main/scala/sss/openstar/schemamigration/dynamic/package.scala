package sss.openstar.schemamigration

package object dynamic {

  /** Names the tables of one chain. */
  type GlobalTableNameTag = String
}
