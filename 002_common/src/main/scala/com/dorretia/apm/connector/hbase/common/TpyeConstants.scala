package com.dorretia.apm.connector.hbase.common

/**
 * @description: Define set of constants for different type
 */
object TypeConstants extends Serializable {
  /**
   * Each code is a distinct power of two, so each takes its own bit.
   */
  val INT = 1
  val LONG = 2
  val FLOAT = 4
  val DOUBLE = 8
  val STRING = 16
  val DATE = 32
  val DIGITAL = 64
  val BOOLEAN = 128
}
