/*
 * Holds one message formatter bound to the REST messages resource bundle, plus the keys looked up
 * in that bundle when listing images, listing or retrieving databases and database workloads, and
 * refusing workload access.
 */
package com.ibm.maestro.util.i18n;

import com.ibm.maestro.util.MessageFormatter;

public class DBaaSRestMessages {
	public static final MessageFormatter msgFormatter = new MessageFormatter( "com.ibm.maestro.util.i18n.messages.restmessages" );

	//-----resource common info
	public static final String DB_IMAGES_LISTING = "DBImages.listing";
	
	//-----Databases
	public static final String DATABASES_LISTING = "DB.listing";
	public static final String DATABASE_RETRIEVING = "DB.retrieving";
	
	//-----Database Workloads
	public static final String DATABASEWORKLOADS_LISTING = "DBWorkload.listing";
	public static final String DATABASEWORKLOAD_RETRIEVING = "DBWorkload.retrieving";
	public static final String DATABASEWORKLOAD_ACCESS_FORBIDDEN = "DBWorkload.access.forbidden";
}
