/*
 * Runs the HBase readers against the in-process LocalHBase, which writeRows fills once: temp and
 * speed doubles for devices 7 and 8, tags alone for device 9, and temp rows copied into Analogs.
 * Each test builds its expected rows from LocalHBase.value and compares both sides as sorted Row
 * strings, so column order counts but row order does not. The tests share one HBase, and some add
 * rows to it.
 */
package com.dorretia.apm.connector.hbase

import java.io.ByteArrayOutputStream
import java.util.Date

import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.BooleanType
import org.apache.spark.sql.types.DateType
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.StringType
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test

import com.dorretia.apm.connector.hbase.LocalHBase.hours
import com.dorretia.apm.connector.hbase.LocalHBase.offsets
import com.dorretia.apm.connector.hbase.LocalHBase.value
import com.dorretia.apm.connector.hbase.common.HBaseCommonUtil

class HBaseReadersTest {
  import HBaseReadersTest._

  @Test def mainCountsTheJoinedRowsOfAllDevices() {
    // writeSample's hids start at 1000, clear of the 11 to 57 used here, so its rows leave the
    // other tests unchanged.
    LocalHBase.writeSample()
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { HBaseAccessUtil.main(Array()) }
    // 27 ids, each 6 timestamps that all 26 sensors share
    assertEquals("162", out.toString.trim.split("\n").last)
  }

  @Test def getDataframeJoinsSensorsBeforeTheStopRow() {
    // The stop row hours(1) is excluded, so only hour 0 appears; at offset 1000, temp is 11 * 100
    // + 0 + 1 = 1101 and speed is 1201.
    val df = HBaseAccessUtil.getDataframe(7, Array("temp", "speed"), hours(0), hours(1))
    assertEquals(expect(offsets.map(o => Seq[Any](t0 + o, value(11, 0, o), value(12, 0, o)))), rows(df))
  }

  @Test def getResReadsOnePointBeforeTheStopRow() {
    val res = HBaseAccessUtil.getRes(11, TypeConstants.DOUBLE, hours(0), hours(1)).collect().sortBy(_._1)
    assertEquals(offsets.map(o => (t0 + o, value(11, 0, o))), res.toSeq)
  }

  @Test def hbaseAccessUtil2GivesDeviceRowsWithNullsForMissingHours() {
    // Reading to end covers both hours; device 9 has tags but no rows, so it adds no rows, and
    // device 8's missing second-hour speed comes out null.
    val df = new HbaseAccessUtil2(Array(7, 8, 9), Array("temp", "speed"), hours(0), end).getDataframe()
    assertEquals(Seq("timestamp", "deviceId", "temp", "speed"), df.columns.toSeq)
    assertEquals(expect(bulkRows), rows(df))
  }

  @Test def hbaseAccessUtil2bkGivesTheRowsWithoutDeviceId() {
    val df = new HbaseAccessUtil2bk(Array(7, 8, 9), Array("temp", "speed"), hours(0), end).getDataframe()
    assertEquals(Seq("timestamp", "temp", "speed"), df.columns.toSeq)
    // r.head +: r.drop(2) removes the device column from each expected row.
    assertEquals(expect(bulkRows.map(r => r.head +: r.drop(2))), rows(df))
  }

  @Test def hbaseAccessUtil22ReadsTheFirstSensorFromAnalogs() {
    // For example, hour 1 at offset 2000 gives 1420070400 + 3600 + 2000 = 1420076000; only temp
    // comes back, though speed is asked for.
    val df = new HbaseAccessUtil22(Array(7, 8), Array("temp", "speed"), hours(0), end).getDataframe()
    // the hour in seconds plus the qualifier's offset in milliseconds
    val expected = for ((id, (temp, _)) <- hids; h <- 0 to 1; o <- offsets)
      yield Seq[Any](t0 / 1000 + h * 3600 + o, id, value(temp, h, o))
    assertEquals(Seq("timestamp", "wtid", "temp"), df.columns.toSeq)
    assertEquals(expect(expected.toSeq), rows(df))
  }

  @Test def getTagMetaDataReadsHidPointTypeAndName() {
    val tmd = HBaseCommonUtil.getTagMetaData(8, "speed")
    assertEquals((22, TypeConstants.DOUBLE, "speed"), (tmd.getHid, tmd.getPointType, tmd.getTagName))
  }

  @Test def typedFrameReadsEveryPointType() {
    val points = Seq(
      ("int", TypeConstants.INT, Bytes.toBytes(42)),
      ("long", TypeConstants.LONG, Bytes.toBytes(1L << 40)),
      ("float", TypeConstants.FLOAT, Bytes.toBytes(1.5f)),
      ("double", TypeConstants.DOUBLE, Bytes.toBytes(2.25)),
      ("string", TypeConstants.STRING, Bytes.toBytes("on")),
      ("date", TypeConstants.DATE, Bytes.toBytes(java.sql.Date.valueOf("2015-01-01").getTime)),
      ("boolean", TypeConstants.BOOLEAN, Bytes.toBytes(true)))
    // Device 5 gets one tag per type, hids 51 to 57, each with a single value at offset 0 of hour
    // 0.
    for (((sensor, pointType, bytes), i) <- points.zipWithIndex) {
      LocalHBase.putTag(5, sensor, 51 + i, pointType)
      LocalHBase.putHour("AnalogsBulk", 51 + i, hours(0), Seq(0 -> bytes))
    }
    val df = new HbaseAccessUtil2(Array(5), points.map(_._1).toArray, hours(0), end).getDataframe()
    // Timestamp and deviceId lead, and a FLOAT point is expected as DoubleType.
    assertEquals(Seq(LongType, IntegerType, IntegerType, LongType, DoubleType, DoubleType, StringType, DateType, BooleanType),
      df.schema.fields.map(_.dataType).toSeq)
    assertEquals(Seq(s"[$t0,5,42,${1L << 40},1.5,2.25,on,2015-01-01,true]"), rows(df))
    assertEquals(Seq(s"[$t0,42,on]"), rows(HBaseAccessUtil.getDataframe(5, Array("int", "string"), hours(0), end)))
  }
}

object HBaseReadersTest {
  val t0 = hours(0).getTime
  /**
   * end lies two hours after t0, so readers given it cover both written hours.
   */
  val end = new Date(t0 + 2 * 3600000L)
  // device -> (temp hid, speed hid); device 9 has tags (31, 32) and no rows
  val hids = Seq(7 -> (11, 12), 8 -> (21, 22))

  // timestamp, device, temp, speed of devices 7 and 8 at both hours; 8 has no speed row at the second
  val bulkRows = for ((id, (temp, speed)) <- hids; h <- 0 to 1; o <- offsets)
    yield Seq[Any](t0 + h * 3600000L + o, id, value(temp, h, o), if (id == 8 && h == 1) null else value(speed, h, o))

  def rows(df: DataFrame): Seq[String] = df.collect().map(_.toString).sorted.toSeq

  /**
   * mkString with brackets and commas matches Row.toString, and a null prints as null in both.
   */
  def expect(rows: Seq[Seq[Any]]): Seq[String] = rows.map(_.mkString("[", ",", "]")).sorted

  /**
   * JUnit 4 needs a static method, which the companion object supplies through the class's static
   * forwarder.
   */
  @BeforeClass def writeRows() {
    // Device 8's speed has only hour 0 and device 9 has no hours, so only device 9's TagMetaData
    // rows are written.
    for ((id, sensor, hid, hourIndexes) <- Seq((7, "temp", 11, Seq(0, 1)), (7, "speed", 12, Seq(0, 1)),
      (8, "temp", 21, Seq(0, 1)), (8, "speed", 22, Seq(0)), (9, "temp", 31, Nil), (9, "speed", 32, Nil))) {
      LocalHBase.writeDoubles("AnalogsBulk", id, sensor, hid, hourIndexes)
      // the temp rows stand in Analogs too, for HbaseAccessUtil22
      if (sensor == "temp")
        LocalHBase.writeDoubles("Analogs", id, sensor, hid, hourIndexes)
    }
  }
}
