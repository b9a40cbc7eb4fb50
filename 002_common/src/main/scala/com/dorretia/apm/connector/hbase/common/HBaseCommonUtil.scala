/*
 * Builds 8-byte HBase row keys, decodes cell bytes by a numeric type code, and turns RDDs of cells
 * into Spark DataFrames. getTagMetaData reads a tag's hid and type code from the TagMetaData
 * table. That code then drives two matches: byteToValue picks the runtime value and getType picks
 * the matching column type, so the two must stay in step. The DataFrame builders list their row
 * fields and schema fields in the same order.
 */
package com.dorretia.apm.connector.hbase.common

import java.util.{Arrays, Date}

import com.dorretia.apm.util.GV
import com.dorretia.uniapi.model.hbase.TagMetaData
import org.apache.commons.lang.ArrayUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.{HTable, Get}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{BooleanType, DataType, DateType, IntegerType, LongType, DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{ DataFrame, Row }

object HBaseCommonUtil extends Serializable {

  def getRowKey(id: Int, tmp: Date): Array[Byte] = {
    val idB = Bytes.toBytes(id)
    val tmpB = Bytes.toBytes(tmp.getTime / 1000)

    // The key is the 4-byte big-endian id plus the low 4 bytes of the epoch seconds. For example,
    // id 7 at 1000 s gives 00 00 00 07 00 00 03 E8.
    return ArrayUtils.addAll(idB, Arrays.copyOfRange(tmpB, 4, tmpB.length))
  }

  /**
   * @description: Convert a byte array to a value of the given type
   */
  def byteToValue(value: Array[Byte], valueType: Int): Any = valueType match {
    // A code with no case here, such as DIGITAL, throws a MatchError.
    case TypeConstants.INT => Bytes.toInt(value)
    case TypeConstants.LONG => Bytes.toLong(value)
    // FLOAT widens to a Double and DATE is a java.sql.Date, the types Spark takes for DoubleType
    // and DateType columns.
    case TypeConstants.FLOAT => Bytes.toFloat(value).toDouble
    case TypeConstants.DOUBLE => Bytes.toDouble(value)
    case TypeConstants.STRING => Bytes.toString(value)
    case TypeConstants.DATE => new java.sql.Date(Bytes.toLong(value))
    case TypeConstants.BOOLEAN => Bytes.toBoolean(value)
  }

  /**
   * @description: The column type that holds byteToValue's values of the given type
   */
  def getType(valueType: Int): DataType = valueType match {
    case TypeConstants.INT => IntegerType
    case TypeConstants.LONG => LongType
    case TypeConstants.FLOAT | TypeConstants.DOUBLE => DoubleType
    case TypeConstants.STRING => StringType
    case TypeConstants.DATE => DateType
    case TypeConstants.BOOLEAN => BooleanType
  }

  /*
   * @description: Obtain the information according to the metric
   */
  def getTagMetaData(id: Int, sensor: String): TagMetaData = {
    // For example, id 12 and sensor "speed" give the key "12_speed".
    val rowkey = id + "_" + sensor
    val configuration: Configuration = HBaseConfiguration.create() //获取默认配置信息
    configuration.set("hbase.zookeeper.property.clientPort", "2181")
    configuration.set("hbase.zookeeper.quorum", "zk1.hbase.example,zk2.hbase.example,zk3.hbase.example")
    configuration.addResource("/usr/iop/current/hbase-master/conf/hbase-site.xml")
    configuration.set("zookeeper.znode.parent", "/hbase-unsecure")
    println("Sensor###" + rowkey)
    val table = new HTable(configuration, "TagMetaData".getBytes())
    val get = new Get(rowkey.getBytes())
    val result = table.get(get)
    // Closing the table here is fine because the Result is already fetched and is read after the
    // close.
    table.close()
    val map = result.getFamilyMap("f".getBytes())
    val hid = Bytes.toString(map.get("hid".getBytes()))
    println("HID########" + hid)
    val pointtype = Bytes.toString(map.get("pointtype".getBytes()))
    val tag = new TagMetaData()
    // parseInt throws a NumberFormatException when the cell is missing or does not hold decimal
    // text.
    tag.hid = Integer.parseInt(hid)
    tag.pointType = Integer.parseInt(pointtype)
    println("TypeType" + tag.pointType)
    tag.tagName = sensor
    return tag
  }

  /*
   * @description: Read the key, left-padded with five zero bytes, as a long
   */
  def getSecond(key: Array[Byte]): Long = {
    val tmp = Array[Byte](0, 0, 0, 0, 0)
    val bs = ArrayUtils.addAll(tmp, key)
    // Bytes.toLong reads the first eight bytes, so only a key of at least three bytes works. For
    // example, 00 0E 10 becomes 3600, and a shorter key throws.
    return Bytes.toLong(bs)
  }

  /*
   * @description: Parse the rowkey to obtain the timestamp stored in bytes 4 to 7
   */
  def getStartHour(key: Array[Byte]): Long = {
    var dest = Array[Byte](0, 0, 0, 0)
    // Reads bytes 4 to 7, the seconds written by getRowKey, so the key needs at least eight bytes.
    // The value is read as a signed int, so seconds of 2^31 or more come back negative.
    System.arraycopy(key, 4, dest, 0, 4)
    return Bytes.toInt(dest)
  }

  def getDataFrame(inputRDD: RDD[(Long, Int, Array[Byte])], tmd: TagMetaData): DataFrame = {
    val rowRDD = inputRDD.map(a => {
      // The Int in the middle of the tuple is dropped, and the decoded value takes the column
      // named after the tag.
      Row(a._1, byteToValue(a._3, tmd.getPointType))
    })
    val schema = StructType(
      StructField("timestamp", LongType, false) ::
        StructField(tmd.getTagName, getType(tmd.getPointType), false) :: Nil)
    // Every field is non-nullable, so a null value in any row fails when the DataFrame is used.
    return GV.sqlContext.createDataFrame(rowRDD, schema)
  }

  def getDataFrameWithWTID(inputRDD: RDD[(Long, Int, Array[Byte])], tmd: TagMetaData): DataFrame = {
    val rowRDD = inputRDD.map(a => {
      // Keeps the tuple's Int as the wtid column, between the timestamp and the value.
      Row(a._1, a._2, byteToValue(a._3, tmd.getPointType))
    })

    val schema = StructType(
      StructField("timestamp", LongType, false) ::
        StructField("wtid", IntegerType, false) ::
        StructField(tmd.getTagName, getType(tmd.getPointType), false) :: Nil)

    return GV.sqlContext.createDataFrame(rowRDD, schema)
  }
}
