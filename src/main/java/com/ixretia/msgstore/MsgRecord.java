package com.ixretia.msgstore;

import java.io.IOException;
import java.util.Map;

/**
 * This class represents a record from MsgRepository
 *
 * 
 */
public interface MsgRecord {

  /**
   * Stores data to the record
   */
  public void storeData(Object data) throws IOException;

  /**
   * Loads data from the record
   */
  public Object loadData() throws IOException;

  /**
   * Stores attributes to the record
   */
  public void storeAttributes(Map values) throws IOException;

  /**
   * Loads attributes from the record
   */
  public Map loadAttributes() throws IOException;

  /**
   * Destroys the record
   */
  public void destroy() throws IOException;

}
