package com.dorretia.uniapi.model.hbase

import scala.beans.BeanProperty

/**
 * One tag's row of the TagMetaData table: its hid in AnalogsBulk, its TypeConstants point type and
 * its tag name. Serializable, as it travels inside Spark closures.
 */
class TagMetaData extends Serializable {
  @BeanProperty var hid: Int = _
  @BeanProperty var pointType: Int = _
  @BeanProperty var tagName: String = _
}
