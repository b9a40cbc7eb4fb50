/*
 * Runs ttt.main with Console output captured and expects it to print only 1.
 */
package main

import java.io.ByteArrayOutputStream

import org.junit.Assert.assertEquals
import org.junit.Test

class EntryPointTest {

  @Test def tttPrintsTheFirstElement() {
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { ttt.main(Array()) }
    assertEquals("1", out.toString.trim)
  }
}
