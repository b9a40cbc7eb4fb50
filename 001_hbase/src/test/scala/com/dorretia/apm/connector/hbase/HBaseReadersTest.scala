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
    LocalHBase.writeSample()
    val out = new ByteArrayOutputStream()
    Console.withOut(out) { HBaseAccessUtil.main(Array()) }
    // 27 ids, one of them named twice, each 6 timestamps that all 26 sensors share
    assertEquals("168", out.toString.trim.split("\n").last)
  }

  @Test def getDataframeJoinsSensorsBeforeTheStopRow() {
    val df = HBaseAccessUtil.getDataframe(7, Array("temp", "speed"), hours(0), hours(1))
    assertEquals(expect(offsets.map(o => Seq[Any](t0 + o, value(11, 0, o), value(12, 0, o)))), rows(df))
  }

  @Test def getResReadsOnePointBeforeTheStopRow() {
    val res = HBaseAccessUtil.getRes(11, TypeConstants.DOUBLE, hours(0), hours(1)).collect().sortBy(_._1)
    assertEquals(offsets.map(o => (t0 + o, value(11, 0, o))), res.toSeq)
  }

  @Test def getTagMetaDataReadsHidPointTypeAndName() {
    val tmd = HBaseCommonUtil.getTagMetaData(8, "speed")
    assertEquals((22, TypeConstants.DOUBLE, "speed"), (tmd.getHid, tmd.getPointType, tmd.getTagName))
  }

}

object HBaseReadersTest {
  val t0 = hours(0).getTime
  val end = new Date(t0 + 2 * 3600000L)
  // device -> (temp hid, speed hid); device 9 has tags (31, 32) and no rows
  val hids = Seq(7 -> (11, 12), 8 -> (21, 22))

  // timestamp, device, temp, speed of devices 7 and 8 at both hours; 8 has no speed row at the second
  val bulkRows = for ((id, (temp, speed)) <- hids; h <- 0 to 1; o <- offsets)
    yield Seq[Any](t0 + h * 3600000L + o, id, value(temp, h, o), if (id == 8 && h == 1) null else value(speed, h, o))

  def rows(df: DataFrame): Seq[String] = df.collect().map(_.toString).sorted.toSeq

  def expect(rows: Seq[Seq[Any]]): Seq[String] = rows.map(_.mkString("[", ",", "]")).sorted

  @BeforeClass def writeRows() {
    for ((id, sensor, hid, hourIndexes) <- Seq((7, "temp", 11, Seq(0, 1)), (7, "speed", 12, Seq(0, 1)),
      (8, "temp", 21, Seq(0, 1)), (8, "speed", 22, Seq(0)), (9, "temp", 31, Nil), (9, "speed", 32, Nil))) {
      LocalHBase.writeDoubles("AnalogsBulk", id, sensor, hid, hourIndexes)
      // the temp rows stand in Analogs too, for HbaseAccessUtil22
      if (sensor == "temp")
        LocalHBase.writeDoubles("Analogs", id, sensor, hid, hourIndexes)
    }
  }
}
