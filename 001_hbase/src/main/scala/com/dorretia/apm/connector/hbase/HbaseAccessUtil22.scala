/*
 * Reads the "Analogs" HBase table for a set of devices and sensors over a time range and builds a
 * Spark DataFrame from it. getDataframe spreads device ids over an RDD and, for each sensor,
 * flatMaps each id through getResForEachDevice, which scans that tag's hourly rows into
 * (timestamp, id, bytes) tuples. The class is Serializable because that method runs inside the RDD
 * closure.
 */
package com.dorretia.apm.connector.hbase

import java.util.Date
import org.apache.hadoop.hbase.client.{HTable, Scan}
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.spark.sql.DataFrame
import com.dorretia.apm.connector.hbase.common.HBaseCommonUtil
import com.dorretia.apm.util.GV

class HbaseAccessUtil22(val deviceList: Array[Int], val sensors: Array[String], val starttime: Date, val endtime: Date) extends Serializable {
    
  def getResForEachDevice(sensor: String, id: Int) : List[(Long,Int, Array[Byte])] = {

        var lst = List[(Long,Int,Array[Byte])]()
        // Each call builds its own configuration and table, so nothing is shared between executor
        // tasks.
        val configuration = HBaseConfiguration.create()
        configuration.set("hbase.zookeeper.property.clientPort", "2181")
        configuration.set("hbase.zookeeper.quorum", "zk1.example,zk2.example,zk3.example")
        configuration.addResource("/usr/iop/current/hbase-master/conf/hbase-site.xml")
        configuration.set("zookeeper.znode.parent", "/hbase-unsecure")
        val tmd = HBaseCommonUtil.getTagMetaData(id, sensor)

        val table = new HTable(configuration, "Analogs".getBytes())
        val scan = new Scan()
        scan.setStartRow(HBaseCommonUtil.getRowKey(tmd.hid, this.starttime))
        // A Scan's stop row is exclusive, so the row keyed at endtime itself is not returned.
        scan.setStopRow(HBaseCommonUtil.getRowKey(tmd.hid, this.endtime))
        val resultScanner = table.getScanner(scan)
        // Each row holds one hour; each column qualifier is the second offset within that hour
        var result = resultScanner.next()
        while (result != null) {
          val familyMap = result.getFamilyMap("f".getBytes())
          val start = HBaseCommonUtil.getStartHour(result.getRow())
          val keyset = familyMap.keySet()
          val itr = keyset.iterator()
          while (itr.hasNext()) {
            val key = itr.next()
            val off = HBaseCommonUtil.getSecond(key)
            // Prepending reverses scan order, so the list comes back with the latest cells first.
            lst = (start+off, id, familyMap.get(key))::lst
          }

          result = resultScanner.next()
        }
        // The scanner is closed before its table.
        resultScanner.close()
        table.close()
        lst
  }

  def getDataframe() : DataFrame = {
    var rddIDs = GV.sc.parallelize(deviceList)

    var retDF:DataFrame = null
    // TODO this is only take care of 1 tag
    for (i <- 0 to sensors.length-1){
        // Metadata comes from deviceList(0), so an empty deviceList throws here.
        val tmd = HBaseCommonUtil.getTagMetaData(deviceList(0), sensors(i))
        // use MD to get RDD
        val tmpRDD = rddIDs.flatMap( id => 
                getResForEachDevice(sensors(i), id)
            )
        // Use RDD and HMD to get DF
        val tmpDF = HBaseCommonUtil.getDataFrameWithWTID(tmpRDD, tmd)
        // Only the frame built for sensors(0) is kept and returned.
        if (i == 0) {
          retDF = tmpDF
        }
    }
    retDF
  }

}
