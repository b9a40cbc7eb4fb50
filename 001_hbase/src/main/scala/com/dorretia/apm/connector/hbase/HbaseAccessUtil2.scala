/*
 * Builds a Spark DataFrame of sensor readings stored in an HBase table, with one row per device
 * and timestamp and one column per sensor. getDataframe first loads tag metadata into tmdList and
 * then spreads the device ids over Spark. For each device, getSensorData scans the table once per
 * sensor, getDataForEachDevice pairs the hourly rows across sensors, and joinEachHour expands each
 * hour into timestamped value tuples. getRow and getStructSchema both read tmdList, so getSchema
 * must run before either of them.
 */
package com.dorretia.apm.connector.hbase

import java.util.Date

import scala.collection.JavaConversions._

import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.HTable
import org.apache.hadoop.hbase.client.Scan
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.BooleanType
import org.apache.spark.sql.types.DateType
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.types.StructField
import org.apache.spark.sql.types.StructType

import com.dorretia.apm.connector.hbase.common.HBaseCommonUtil
import com.dorretia.apm.util.GV
import com.dorretia.uniapi.model.hbase.TagMetaData

object HbaseAccessUtil2 {

}

class HbaseAccessUtil2(val deviceList: Array[Int], val sensors: Array[String], val starttime: Date, val endtime: Date) extends Serializable {

  /**
   * Filled by getSchema from the first device only, in the order of sensors; getRow picks the
   * point type of the i-th value by this same index.
   */
  var tmdList: List[TagMetaData] = null
  
  def getDataForEachDevice(id: Int) = {
    
    // Reading sensors(0) requires at least one sensor; list then holds one hour-keyed map per
    // sensor, in the order of sensors.
    val sensor = sensors(0)
    var data = getSensorData(id, sensor)
    var list = List[Map[Long, java.util.NavigableMap[Array[Byte],Array[Byte]]]]()
    list = list :+ data
    
    for ( i <- 1 to (sensors.length - 1) ) {
      data = getSensorData(id, sensors(i))
      list = list :+ data
    }
    
    // pair every hour of the first sensor with the same hour of the other sensors
    var resList = List[(Long, Int, List[java.util.NavigableMap[Array[Byte],Array[Byte]]])]()
    // The first sensor's hours drive the join: hours that exist only for other sensors are
    // dropped, and a missing hour puts null in that sensor's slot.
    val baseMap = list(0)
    val baseList = baseMap.toList
    
    for ( i <- 0 to (baseList.size - 1)) {
      var eachList = List[java.util.NavigableMap[Array[Byte],Array[Byte]]]()
      val hourKey = baseList(i)._1
      eachList = eachList :+ baseList(i)._2
      for ( j <- 1 to (list.size - 1)) {
        val a = list(j).get(hourKey)
        var b: java.util.NavigableMap[Array[Byte],Array[Byte]] = null
        if ( a.isDefined ) 
          b = a.get
       
        eachList = eachList :+ b
      }
      if ( eachList.size > 0 )
        resList = resList :+ (baseList(i)._1, id, eachList)
    }
    
    resList.flatMap { joinEachHour }
  }
  
  def joinEachHour(input: (Long, Int, List[java.util.NavigableMap[Array[Byte],Array[Byte]]])) = {
    val start = input._1
    val id = input._2
    val list = input._3
    
    // Only the first sensor's column qualifiers are walked. For example, with three sensors where
    // the second has no map for this hour, values becomes (v1, null, v3), and a qualifier absent
    // from another map also yields null from get.
    val first = list(0).keySet()
    val itr = first.iterator()
    
    var eachElement = List[(Long, Int, Seq[Array[Byte]])]()
    
    while (itr.hasNext()) {
      val key = itr.next()
      
      var values:Seq[Array[Byte]] = Seq()
      values = values :+ list(0).get(key)
      for ( i <- 1 to (list.size - 1)) {
        if (list(i) != null && list(i).size > 0) {
          values = values :+ list(i).get(key)
        } else
          values = values :+ null
      }
      // The tuple timestamp is the hour key plus the offset that getSecond derives from the
      // qualifier.
      val off = HBaseCommonUtil.getSecond(key)
      eachElement = eachElement :+ (start + off, id, values)
    }
    eachElement
  }
  
  /**
   * Creates its own configuration and table on every call, once per sensor per device, inside the
   * Spark task.
   */
  def getSensorData(id: Int, sensor: String): Map[Long, java.util.NavigableMap[Array[Byte],Array[Byte]]] = {
    val configuration = HBaseConfiguration.create();
    configuration.set("hbase.zookeeper.property.clientPort", "2181");
    configuration.set("hbase.zookeeper.quorum", "zk1.hbase.example,zk2.hbase.example,zk3.hbase.example");
    configuration.addResource("/usr/iop/current/hbase-master/conf/hbase-site.xml");
    configuration.set("zookeeper.znode.parent", "/hbase-unsecure");

    val tmd = HBaseCommonUtil.getTagMetaData(id, sensor)
    val table = new HTable(configuration, "AnalogsBulk".getBytes())
    val scan = new Scan()
    scan.setStartRow(HBaseCommonUtil.getRowKey(tmd.hid, starttime))
    // Under HBase scan semantics the stop row is exclusive, so the row for endtime itself is not
    // read.
    scan.setStopRow(HBaseCommonUtil.getRowKey(tmd.hid, endtime))
    
    val resultScanner = table.getScanner(scan)
    var result = resultScanner.next()
    var map = Map[Long, java.util.NavigableMap[Array[Byte],Array[Byte]]]()
    
    while (result != null) {
      val familyMap = result.getFamilyMap("f".getBytes())
      val startHour = HBaseCommonUtil.getStartHour(result.getRow)
      // Rows are keyed by start hour times 1000, so a later row with the same start hour replaces
      // an earlier one.
      map = (map + ((startHour * 1000) -> familyMap))
      result = resultScanner.next()
    }
    resultScanner.close()
    table.close()
    
    map
  }
  
  def getSchema() {
    tmdList = List[TagMetaData]()
    for ( i <- 0 to (sensors.length - 1)) {
      val tmd = HBaseCommonUtil.getTagMetaData(deviceList(0), sensors(i))
      tmdList = tmdList :+ tmd
    }
  }
  
  /**
   * Produces the timestamp, then the device id, then one value per sensor decoded with the
   * matching point type; null slots stay null.
   */
  def getRow(input: (Long, Int, Seq[Array[Byte]])): Row = {
    var res = Seq[Any]();
    res = res :+ input._1
    res = res :+ input._2
    for (i <- 0 to input._3.size - 1) {
       val tmp = input._3(i)
       if (tmp != null ) 
         res = res :+ HBaseCommonUtil.byteToValue(input._3(i), tmdList(i).getPointType())
       else 
         res = res :+ null
    }
    Row.fromSeq(res)
  }
  
  /**
   * FLOAT also maps to DoubleType, and a point type not listed here throws a MatchError.
   */
  def getType(input: Int) = input match {
     case TypeConstants.INT => IntegerType
     case TypeConstants.LONG => LongType
     case TypeConstants.FLOAT => DoubleType
     case TypeConstants.DOUBLE => DoubleType
     case TypeConstants.STRING => StringType
	 case TypeConstants.DATE => DateType
	 case TypeConstants.BOOLEAN => BooleanType
  }
  
  /**
   * The column order must match the value order that getRow builds.
   */
  def getStructSchema() = {
    var schema = Array[StructField]()
    schema = schema :+ StructField("timestamp", LongType, false)
    schema = schema :+ StructField("deviceId", IntegerType, false)
    for ( i <- 0 to (tmdList.size - 1)) {
      schema = schema :+ StructField(tmdList(i).getTagName(), getType(tmdList(i).getPointType()), true)
    }
    StructType(schema)
  }
  
  def getDataframe() = {
    getSchema

    val rddIDs = GV.sc.parallelize(deviceList)
    // Runs inside Spark tasks, which is why the class is Serializable; tmdList travels with the
    // instance after getSchema has set it on the driver.
    val resPre = rddIDs.flatMap { getDataForEachDevice }

    GV.sqlContext.createDataFrame(resPre.map { getRow }, getStructSchema)
  }
}
