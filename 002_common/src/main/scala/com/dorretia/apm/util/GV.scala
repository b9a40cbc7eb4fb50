package com.dorretia.apm.util

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.SQLContext

/**
 * The program's Spark entry, made once on first use. The master comes from spark-submit or
 * -Dspark.master, else local[*]. TableInputFormat gives a small region a length of 0, so empty
 * splits must be kept for a small table to be read at all.
 */
object GV {
  private lazy val spark = SparkSession.builder().appName("apm-connector")
    .config(new SparkConf().setIfMissing("spark.master", "local[*]").set("spark.hadoopRDD.ignoreEmptySplits", "false"))
    .getOrCreate()

  lazy val sc: SparkContext = spark.sparkContext

  lazy val sqlContext: SQLContext = spark.sqlContext
}
