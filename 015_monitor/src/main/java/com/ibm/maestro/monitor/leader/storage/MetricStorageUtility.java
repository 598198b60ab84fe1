package com.ibm.maestro.monitor.leader.storage;

import com.ibm.json.java.JSONObject;

/**
 * The factory creates one instance for each server, role and metric category. Records are written
 * as JSON objects and read back by timestamp.
 */
public interface MetricStorageUtility {

    public static final String COPYRIGHT =
            "(C) COPYRIGHT Example Software Ltd., 2010, 2011. All Rights Reserved." +
            " Licensed Materials - Property of Example Software Ltd." +
            " US Government Users Restricted Rights - Use, duplication or disclosure restricted" +
            " by GSA ADP Schedule Contract with Example Software Ltd.";

    //write metrics received from the server
    public void writeRecord(JSONObject data);
    
    //read metrics from the store
    public JSONObject readRecord(long timestamp);
    
    //get average data for the requested time period
    public JSONObject average(long startTs, long endTs);

}
