/*
 * Builds a two-string list by appending, then prints its first element.
 */
package main

object ttt {
  def main(arg: Array[String]) = {
    var a: List[String] = List()
    a = a :+ "1"
    a = a :+ "2"
    // Prints "1", since :+ adds at the end.
    println(a(0))
  }
}
