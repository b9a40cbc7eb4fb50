/*
 * Reads time-series sensor values from an HBase table through Spark and turns them into
 * DataFrames. getRDD scans a row-key range for one hid and time window; getListFromRes and
 * getListLong expand each row into (millisecond timestamp, raw bytes) pairs; and getRes decodes
 * the bytes by point type. getDataframe repeats this for each sensor and joins the results on
 * timestamp. main unions these frames over many ids and prints the row count, using the shared GV
 * Spark contexts.
 */
package com.dorretia.apm.connector.hbase

import java.util.Date
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.{ Result, Scan }
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.util.{ Base64, Bytes }
import org.apache.spark.rdd.RDD
import com.dorretia.apm.connector.hbase.common.HBaseCommonUtil
import com.dorretia.apm.util.GV
import java.util.NavigableMap
import org.apache.spark.sql.DataFrame
import java.text.SimpleDateFormat
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

/**
 * Each flag is a distinct power of two, so flags can be combined and tested bitwise, e.g. DATE is
 * 1 << 5 = 32.
 */
object TypeConstants extends Serializable {
  val INT = 1
  val LONG = 1 << 1
  val FLOAT = 1 << 2
  val DOUBLE = 1 << 3
  val STRING = 1 << 4
  val DATE = 1 << 5
  val DIGITAL = 1 << 6
  val BOOLEAN = 1 << 7
}

object HBaseAccessUtil extends Serializable {
  def getRDD(hid: Int, start: java.util.Date, end: java.util.Date): RDD[(ImmutableBytesWritable, Result)] = {
    val startK = HBaseCommonUtil.getRowKey(hid, start)
    val endK = HBaseCommonUtil.getRowKey(hid, end)

    // The HBase stop row is exclusive, so a row whose key equals the one built from end is not
    // read.
    val scan = new Scan(startK, endK);
    val proto = ProtobufUtil.toScan(scan);
    // TableInputFormat reads its scan from the configuration as a Base64-encoded protobuf string,
    // so the scan must be serialized this way.
    val scanToString = Base64.encodeBytes(proto.toByteArray());
    val configuration = HBaseConfiguration.create()
    configuration.set("hbase.zookeeper.property.clientPort", "2181")
    configuration.set("hbase.zookeeper.quorum", "manager2.cluster.example,manager3.cluster.example,manager4.cluster.example")
    configuration.addResource("/usr/iop/current/hbase-master/conf/hbase-site.xml");
    configuration.set(TableInputFormat.INPUT_TABLE, "AnalogsBulk");
    configuration.set(TableInputFormat.SCAN, scanToString)
    configuration.set("zookeeper.znode.parent", "/hbase-unsecure")

    GV.sc.newAPIHadoopRDD(configuration, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result])
  }

  /**
   * Each column qualifier is a time offset added to start. For a three-byte qualifier 00 01 F4 and
   * a start of 1000000, the pair's time is 1000500.
   */
  def getListLong(arg: NavigableMap[Array[Byte], Array[Byte]], start: Long): List[(Long, Array[Byte])] = {
    val iters = arg.keySet().iterator();
    var res: List[(Long, Array[Byte])] = Nil
    while (iters.hasNext()) {
      val key = iters.next()
      // left-pad the column qualifier to eight bytes so it reads as a long offset
      val tmp = Array[Byte](0, 0, 0, 0, 0)
      val bs = org.apache.commons.lang.ArrayUtils.addAll(tmp, key)
      val off = Bytes.toLong(bs)

      // Prepending reverses the map's ascending key order, so the list comes out with the largest
      // offsets first.
      res = (start + off, arg.get(key)) :: res
    }
    res
  }

  def getListFromRes(arg: (ImmutableBytesWritable, Result)): List[(Long, Array[Byte])] = {
    val result: Result = arg._2
    val rowKey: Array[Byte] = result.getRow
    // bytes 4 to 7 of the row key hold the base time in seconds
    val dest = Array[Byte](0, 0, 0, 0)
    // The row key must be at least eight bytes long, or arraycopy throws.
    System.arraycopy(rowKey, 4, dest, 0, 4)
    val res = Bytes.toInt(dest)
    // Multiplying by 1000L turns seconds into milliseconds as a Long, so large bases do not
    // overflow Int; a base of 3600 gives 3600000.
    getListLong(arg._2.getFamilyMap("f".getBytes()), res * 1000L)
  }

  def getRes(hid: Int, pointType: Int, start: java.util.Date, end: java.util.Date): RDD[(Long, Any)] = {
    val res = getRDD(hid, start, end).flatMap { a => getListFromRes(a) }
    res.map { a => (a._1, HBaseCommonUtil.byteToValue(a._2, pointType)) }
  }

  def getDataframe(id: Int, sensors: Array[String], start: Date, end: Date): DataFrame = {
    var retDF: DataFrame = null
    // If sensors is empty, the loop never runs and null is returned.
    for (i <- 0 to (sensors.length - 1)) {
      var tmd = HBaseCommonUtil.getTagMetaData(id, sensors(i))
      val res = getRes(tmd.getHid, tmd.getPointType, start, end)
      val rowRDD = res.map(a => Row(a._1, a._2))
      val field = StructField("timestamp", LongType, false)
      val field1 = StructField(tmd.getTagName, HBaseCommonUtil.getType(tmd.getPointType), false)

      val schema = StructType(List(field, field1))
      val df = GV.sqlContext.createDataFrame(rowRDD, schema)
      if (i == 0) {
        retDF = df
      } else {
        // An inner join on timestamp keeps only the times at which every sensor so far has a
        // value.
        retDF = retDF.join(df, "timestamp")
      }
    }
    retDF
  }

  def main(args: Array[String]) {
    val sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    val start = sdf.parse("2013-5-17 06:00:00")
    val end = sdf.parse("2016-5-17 07:00:00")
    val ids = Array(
      370201030, 370201005, 370201006, 370201012, 370201018, 370201020, 370201028, 140611001, 140611002, 140611003, 140611004, 140611005, 140611006, 140611007, 140611008, 140611009, 140611010, 140611011, 140611012, 140611013, 140611014, 140611015, 140611016, 140611017, 140611018, 140611019, 140611020
    )
    val sensors = Array("WTUR_PwrAt_Ra_F32_Theory", "WTUR_WSpd_Ra_F32", "WYAW_Posi_Ra_F32", "WYAW_Wdir_Ra_F32", "WYAW_Spd_Ra_F32_Yaw", "WYAW_CTim_Rt_F32_YGen1", "WYAW_CTim_Rt_F32_YGen2", "WYAW_CTim_Rt_F32_YGen3", "WYAW_CTim_Wt_F32_Hyd", "WTUR_Wdir_Ra_F32_25s", "WTUR_Wdir_Ra_F32", "WGEN_Spd_Ra_F32", "WGEN_Spd_Ra_F32_overspblade1", "WGEN_Spd_Ra_F32_overspblade2", "WGEN_Spd_Ra_F32_max",
      "WTUR_Acce_Ra_F32_x", "WTUR_Acce_Ra_F32_y", "WTUR_Acce_Ra_F32_max", "WTUR_Acce_Ra_F32", "WGEN_Temp_Ra_F32_1", "WGEN_Temp_Ra_F32_2", "WGEN_Temp_Ra_F32_3", "WGEN_Temp_Ra_F32_4", "WGEN_Temp_Ra_F32_5", "WGEN_Temp_Ra_F32_6", "WGEN_Temp_Ra_F32_max")

    // unionAll matches columns by position. This works because each frame is built from the same
    // sensors in the same order.
    var df = getDataframe(ids(0), sensors, start, end);
    for (i <- 1 to (ids.length - 1)) {
      df = df.unionAll(getDataframe(ids(i), sensors, start, end))
    }
    // count is the action that runs all the scans and joins.
    println(df.count())

  }

}
