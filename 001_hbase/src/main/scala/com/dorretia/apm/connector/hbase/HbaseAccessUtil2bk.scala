/*
 * Builds a Spark DataFrame of sensor readings read from HBase for a list of devices over a time
 * range, with one row per timestamp and one column per sensor. getDataframe first fills tmdList
 * through getSchema, then spreads the device ids over Spark. Each device's ids pass through
 * getDataForEachDevice, which scans HBase once per sensor through getSensorData and aligns the
 * results by hour and then by cell qualifier in joinEachHour. getRow decodes the aligned bytes
 * using the metadata in tmdList, and getStructSchema builds the matching column types, so
 * getSchema must run before either of them.
 */
package com.dorretia.apm.connector.hbase

import java.util.Date
import java.util.NavigableMap

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.HTable
import org.apache.hadoop.hbase.client.Result
import org.apache.hadoop.hbase.client.Scan
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.DataType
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

class HbaseAccessUtil2bk(val deviceList : Array[Int], val sensors : Array[String], val starttime : Date, val endtime : Date) extends Serializable {
  /**
   * Tag metadata for each sensor, in the same order as sensors; stays null until getSchema runs,
   * and is carried to Spark tasks with this serialized instance.
   */
  var tmdList : List[TagMetaData]= null

  /**
   * The first sensor sets the timeline: hours or qualifiers missing from it are dropped, while
   * gaps in the other sensors become null entries.
   */
  def getDataForEachDevice(id : Int) : List[(Long, Seq[Array[Byte]])] = {
    val sensor = sensors(0)
    var data = getSensorData(id, sensor)
    
    var list : List[Map[Long, NavigableMap[Array[Byte], Array[Byte]]]] = List()
    list :+= data
    for(i <- 1 to (sensors.length-1)) {
      data = getSensorData(id, sensors(i))
      list :+= data
    }
    
    // group the hourly rows of every sensor under the hour keys of the first sensor
    var resList : List[(Long, List[NavigableMap[Array[Byte], Array[Byte]]])] = List()
    val baseMap = list(0)
    val baseList = baseMap.toList
    for(i <- 0 to (baseList.size-1)) {
      var eachList : List[NavigableMap[Array[Byte], Array[Byte]]]  = List()
      val hourKey = baseList(i)._1
      eachList :+= baseList(i)._2
      for(j <- 1 to (list.size-1)) {
        var a = list(j).get(hourKey)
        // A null map here marks a sensor with no row for this hour; joinEachHour turns it into a
        // null value for every timestamp in that hour.
        var b : NavigableMap[Array[Byte], Array[Byte]]  = null
        if(a.isDefined) {
          b = a.get
        }
        eachList :+= b   
      }
      if(eachList.size > 0) {
        resList :+= (baseList(i)._1, eachList)        
      }
    }  
    // Each (hour key, maps) pair expands into one (timestamp, values) entry per qualifier of the
    // first sensor's map.
    resList.flatMap(input => joinEachHour(input))
  }
  
  def joinEachHour(input : (Long, List[NavigableMap[Array[Byte], Array[Byte]]])) : List[(Long, Seq[Array[Byte]])] = {
    val start = input._1
    val list = input._2
    val first = list(0).keySet
    val itr = first.iterator()
    var eachElement : List[(Long, Seq[Array[Byte]])]= List()
    while(itr.hasNext()) {
      val key = itr.next()
      var values : Seq[Array[Byte]] = Seq()
      values :+= list(0).get(key) 
      for(i <- 1 to (list.size-1)) {
        // A null or empty map for a later sensor yields null for that column, keeping each values
        // sequence the same length as sensors.
        if(list(i)==null || list(i).size <= 0) {
          values :+= null
        } else {
          values :+= list(i).get(key)
        }
      }
      // The timestamp is the hour key plus the offset decoded from the qualifier, e.g. hour key
      // 3600000 with an offset of 5 gives 3600005.
      val off = HBaseCommonUtil.getSecond(key)
      eachElement :+= (start + off, values)
    }
    eachElement
  }

  def getSensorData(id : Int, sensor : String) : Map[Long, NavigableMap[Array[Byte], Array[Byte]]]= {
    val configuration : Configuration= HBaseConfiguration.create()
    configuration.set("hbase.zookeeper.property.clientPort", "2181")
    configuration.set("hbase.zookeeper.quorum", "zk1.cluster.example,zk2.cluster.example,zk3.cluster.example")
    configuration.addResource("/usr/iop/current/hbase-master/conf/hbase-site.xml")
    configuration.set("zookeeper.znode.parent", "/hbase-unsecure")

    val tmd = HBaseCommonUtil.getTagMetaData(id, sensor)

    // Each call opens and closes its own table handle, so getSensorData runs one full scan per
    // device and sensor pair.
    val table : HTable = new HTable(configuration, "AnalogsBulk".getBytes())
    val scan : Scan = new Scan()
    // HBase treats the stop row as exclusive, so a row whose key equals the one built from endtime
    // is not returned.
    scan.setStartRow(HBaseCommonUtil.getRowKey(tmd.hid, starttime))
    scan.setStopRow(HBaseCommonUtil.getRowKey(tmd.hid, endtime))
    
    val resultScanner = table.getScanner(scan)
    var result : Result = resultScanner.next()
    var map : Map[Long, NavigableMap[Array[Byte], Array[Byte]]] = Map()
    while(result != null) {
      val familyMap = result.getFamilyMap("f".getBytes());
      val startHour = HBaseCommonUtil.getStartHour(result.getRow());
    
      // The hour from the row key is scaled by 1000 before use as the map key; two rows with the
      // same hour would leave only the later one.
      map += (startHour * 1000-> familyMap)  
      result = resultScanner.next()
    }
    resultScanner.close()
    table.close()
    map
  }

  /**
   * Metadata is looked up for deviceList(0) alone, so every device is decoded and typed with the
   * first device's sensor metadata.
   */
  def getSchema() = {
    tmdList = List() 
    for(i <- 0 to (sensors.length -1)) {
      val tmd = HBaseCommonUtil.getTagMetaData(deviceList(0), sensors(i))
      tmdList :+= tmd
    }    
  }
  def getRow(input : (Long, Seq[Array[Byte]])) : Row = {
    var res : Seq[Any]= Seq()
    res :+= input._1
    for(i <- 0 to (input._2.size - 1)) {
      val tmp = input._2(i) 
      if(tmp != null) {
        // Index i matches sensor order, so tmdList(i) supplies the point type for the i-th value.
        res :+= HBaseCommonUtil.byteToValue(input._2(i), tmdList(i).getPointType)  
      } else {
        res :+= null
      }      
    }   
    Row.fromSeq(res)
  }
  /**
   * FLOAT and DOUBLE both map to DoubleType; any code not listed raises a MatchError.
   */
  def getType(input : Int) : DataType  = {
    input match {
      case TypeConstants.INT => {
        return IntegerType
      }
      case TypeConstants.LONG => {
        return LongType
      }
      case TypeConstants.FLOAT => {
        return DoubleType
      }     
      case TypeConstants.DOUBLE => {
        return DoubleType
      }
      case TypeConstants.STRING => {
        return StringType
      }
      case TypeConstants.DATE => {
        return DateType
      }
      case TypeConstants.BOOLEAN => {
        return BooleanType
      }
    }
  }
  def getStructSchema() : StructType = {
    var schema : Array[StructField] = Array()
    // The timestamp column is non-nullable, while the sensor columns allow null because missing
    // readings are stored as null.
    schema :+= StructField("timestamp", LongType, false)
    for(i <- 0 to (tmdList.size - 1)) {
      schema :+= StructField(tmdList(i).getTagName, getType(tmdList(i).getPointType()) , true)  
    }
    StructType(schema)
  }
  def getDataframe() = {
    // getSchema must run here, before any rows are built, since getRow and getStructSchema both
    // read tmdList.
    getSchema()
    val rddIDs = GV.sc.parallelize(deviceList)
    val resPre = rddIDs.flatMap(getDataForEachDevice)
    GV.sqlContext.createDataFrame(resPre.map(getRow), getStructSchema)
  }
}
