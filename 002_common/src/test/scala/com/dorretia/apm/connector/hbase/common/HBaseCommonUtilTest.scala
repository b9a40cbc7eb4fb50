/*
 * Checks HBaseCommonUtil's decoding helpers on small in-memory data without HBase. points is a
 * Spark RDD of (timestamp, device, value bytes) triples, and tag is a TagMetaData that names the
 * value column and gives its point type. The frame tests compare collected Row strings in RDD
 * order, and the last test checks the row-key layout and byte decoding directly.
 */
package com.dorretia.apm.connector.hbase.common

import java.util.Date

import org.apache.hadoop.hbase.util.Bytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

import com.dorretia.apm.util.GV
import com.dorretia.uniapi.model.hbase.TagMetaData

class HBaseCommonUtilTest {

  /**
   * A def, so each test gets a fresh RDD: two FLOAT points of device 7.
   */
  def points = GV.sc.parallelize(Seq((1000L, 7, Bytes.toBytes(1.5f)), (2000L, 7, Bytes.toBytes(2.5f))))

  def tag = {
    val tmd = new TagMetaData()
    tmd.tagName = "temp"
    tmd.pointType = TypeConstants.FLOAT
    tmd
  }

  @Test def getDataFrameGivesTimestampsAndDecodedValues() {
    val df = HBaseCommonUtil.getDataFrame(points, tag)
    assertEquals(Seq("[1000,1.5]", "[2000,2.5]"), df.collect().map(_.toString).toSeq)
  }

  @Test def getDataFrameWithWTIDGivesTimestampsDevicesAndValues() {
    val df = HBaseCommonUtil.getDataFrameWithWTID(points, tag)
    assertEquals(Seq("timestamp", "wtid", "temp"), df.columns.toSeq)
    assertEquals(Seq("[1000,7,1.5]", "[2000,7,2.5]"), df.collect().map(_.toString).toSeq)
  }

  @Test def framesTypeTheValueColumnByPointType() {
    val ints = GV.sc.parallelize(Seq((1000L, 7, Bytes.toBytes(42))))
    val tmd = tag
    tmd.pointType = TypeConstants.INT
    assertEquals(Seq("[1000,42]"), HBaseCommonUtil.getDataFrame(ints, tmd).collect().map(_.toString).toSeq)
    assertEquals(Seq("[1000,7,42]"), HBaseCommonUtil.getDataFrameWithWTID(ints, tmd).collect().map(_.toString).toSeq)
  }

  @Test def rowKeysQualifiersAndValuesDecode() {
    // 2015-01-01 00:00 UTC is 1420070400 s, 0x54A48E00
    val key = HBaseCommonUtil.getRowKey(7, new Date(1420070400000L))
    // The hid as four big-endian bytes, then the hour in seconds as four more.
    assertArrayEquals(Array[Byte](0, 0, 0, 7, 0x54, 0xA4.toByte, 0x8E.toByte, 0), key)
    assertEquals(1420070400L, HBaseCommonUtil.getStartHour(key))
    // A three-byte qualifier, 0x0003E8, reads as 1000.
    assertEquals(1000L, HBaseCommonUtil.getSecond(Array[Byte](0, 0x03, 0xE8.toByte)))
    assertEquals(42, HBaseCommonUtil.byteToValue(Bytes.toBytes(42), TypeConstants.INT))
    assertEquals(1L << 40, HBaseCommonUtil.byteToValue(Bytes.toBytes(1L << 40), TypeConstants.LONG))
    assertEquals(2.25, HBaseCommonUtil.byteToValue(Bytes.toBytes(2.25), TypeConstants.DOUBLE))
    assertEquals("on", HBaseCommonUtil.byteToValue(Bytes.toBytes("on"), TypeConstants.STRING))
    assertEquals(true, HBaseCommonUtil.byteToValue(Bytes.toBytes(true), TypeConstants.BOOLEAN))
  }
}
