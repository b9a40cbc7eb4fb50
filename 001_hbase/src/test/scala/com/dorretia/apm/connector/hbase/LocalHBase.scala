package com.dorretia.apm.connector.hbase

import java.util.Date

import org.apache.hadoop.hbase.HBaseTestingUtility
import org.apache.hadoop.hbase.TableName
import org.apache.hadoop.hbase.client.Connection
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes

import com.dorretia.apm.connector.hbase.common.HBaseCommonUtil

/**
 * Test-scope launcher: an in-process HBase on ZooKeeper port 2181 under /hbase-unsecure, which the
 * readers' quorum names reach through /etc/hosts, with the tables TagMetaData, AnalogsBulk and
 * Analogs. Its main writes sample rows for the devices and sensors that HBaseAccessUtil.main names,
 * then serves until stopped. The tests write their rows through the same methods.
 */
object LocalHBase {
  // 2015-01-01 00:00 and 01:00 UTC, and the millisecond offsets written in each hour
  val hours = Seq(new Date(1420070400000L), new Date(1420074000000L))
  val offsets = Seq(0, 1000, 2000)

  val ids = Seq(370201030, 370201005, 370201006, 370201012, 370201018, 370201020, 370201028, 140611001, 140611002, 140611003, 140611004, 140611005, 140611006, 140611007, 140611008, 140611009, 140611010, 140611011, 140611012, 140611013, 140611014, 140611015, 140611016, 140611017, 140611018, 140611019, 140611020)
  val sensors = Seq("WTUR_PwrAt_Ra_F32_Theory", "WTUR_WSpd_Ra_F32", "WYAW_Posi_Ra_F32", "WYAW_Wdir_Ra_F32", "WYAW_Spd_Ra_F32_Yaw", "WYAW_CTim_Rt_F32_YGen1", "WYAW_CTim_Rt_F32_YGen2", "WYAW_CTim_Rt_F32_YGen3", "WYAW_CTim_Wt_F32_Hyd", "WTUR_Wdir_Ra_F32_25s", "WTUR_Wdir_Ra_F32", "WGEN_Spd_Ra_F32", "WGEN_Spd_Ra_F32_overspblade1", "WGEN_Spd_Ra_F32_overspblade2", "WGEN_Spd_Ra_F32_max",
    "WTUR_Acce_Ra_F32_x", "WTUR_Acce_Ra_F32_y", "WTUR_Acce_Ra_F32_max", "WTUR_Acce_Ra_F32", "WGEN_Temp_Ra_F32_1", "WGEN_Temp_Ra_F32_2", "WGEN_Temp_Ra_F32_3", "WGEN_Temp_Ra_F32_4", "WGEN_Temp_Ra_F32_5", "WGEN_Temp_Ra_F32_6", "WGEN_Temp_Ra_F32_max")

  lazy val connection: Connection = {
    val util = new HBaseTestingUtility()
    val conf = util.getConfiguration
    conf.setInt("test.hbase.zookeeper.property.clientPort", 2181)
    conf.set("zookeeper.znode.parent", "/hbase-unsecure")
    conf.setInt("hbase.master.info.port", -1)
    conf.setInt("hbase.regionserver.info.port", -1)
    util.startMiniZKCluster()
    util.startMiniHBaseCluster(1, 1)
    for (table <- Seq("TagMetaData", "AnalogsBulk", "Analogs"))
      util.createTable(TableName.valueOf(table), Bytes.toBytes("f"))
    util.getConnection
  }

  def put(table: String, row: Array[Byte], cells: Seq[(Array[Byte], Array[Byte])]) {
    val put = new Put(row)
    for ((qualifier, value) <- cells)
      put.addColumn(Bytes.toBytes("f"), qualifier, value)
    val t = connection.getTable(TableName.valueOf(table))
    t.put(put)
    t.close()
  }

  /** The TagMetaData row <id>_<sensor>, its hid and point type as decimal text. */
  def putTag(id: Int, sensor: String, hid: Int, pointType: Int) {
    put("TagMetaData", Bytes.toBytes(id + "_" + sensor),
      Seq("hid" -> hid, "pointtype" -> pointType).map { case (q, v) => (Bytes.toBytes(q), Bytes.toBytes(v.toString)) })
  }

  /** One hour's row of a point, each value under its offset in milliseconds as a 3-byte qualifier. */
  def putHour(table: String, hid: Int, hour: Date, values: Seq[(Int, Array[Byte])]) {
    put(table, HBaseCommonUtil.getRowKey(hid, hour), values.map { case (offset, v) => (Bytes.toBytes(offset).drop(1), v) })
  }

  /** A DOUBLE point's value: hid * 100 + hour index * 10 + offset in seconds. */
  def value(hid: Int, hour: Int, offset: Int): Double = hid * 100 + hour * 10 + offset / 1000

  /** The DOUBLE tag <id>_<sensor> and its row in table at each hour index, a value at each offset. */
  def writeDoubles(table: String, id: Int, sensor: String, hid: Int, hourIndexes: Seq[Int]) {
    putTag(id, sensor, hid, TypeConstants.DOUBLE)
    for (h <- hourIndexes)
      putHour(table, hid, hours(h), offsets.map(o => (o, Bytes.toBytes(value(hid, h, o)))))
  }

  /** Every device and sensor of HBaseAccessUtil.main, with a hid from 1000 on, at both hours. */
  def writeSample() {
    for (((id, sensor), i) <- (for (id <- ids; sensor <- sensors) yield (id, sensor)).zipWithIndex)
      writeDoubles("AnalogsBulk", id, sensor, 1000 + i, hours.indices)
  }

  def main(args: Array[String]) {
    writeSample()
    println("HBase serves the sample rows on ZooKeeper port 2181 until stopped (Ctrl-C).")
    Thread.currentThread().join()
  }
}
