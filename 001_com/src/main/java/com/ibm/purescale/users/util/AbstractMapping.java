/*
 * Translates between a record's numeric id, its name and its uuid in one database table by calling
 * a Groovy script's getResource method with the table, a filter map and the columns to return.
 * Each lookup builds one filter, asks for id, the name column and uuid, and reads its answer from
 * the returned map. A null result means no match. Name and uuid lookups then throw a 412
 * MaestroIllArgumentException, id lookups return -1, and the contains methods return false.
 */
package com.ibm.purescale.users.util;

import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.MaestroIllArgumentException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.groovysupport.bindings.InvokeBindings;

public abstract class AbstractMapping implements Mapping {
	
	/**
	 * Every lookup goes through this script, and its null return is the only signal that no row
	 * matched.
	 */
	private static final String SQLUTILS_PATH = "groovy/rainmaker/core/SQLUtils.groovy";
	private static final String CLASS_NAME = AbstractMapping.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.ui.user.i18n.messages.usermessages");
	private static final MessageFormatter msgFormatter
	 = new MessageFormatter("com.ibm.maestro.ui.user.i18n.messages.usermessages");

	private static final String EXACT_MATCH = "exactMatch";
	
	/**
	 * The table to query and the column that holds each record's name. Both are fixed by the
	 * subclass constructor and used in every name filter and column list.
	 */
	private String table;
	private String nameField;

	public AbstractMapping(String table, String nameField) {
		this.table = table;
		this.nameField = nameField;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getIDMap(int id) {
		Map<String, Object> map = new HashMap();
		map.put("id", id);
		return map;
	}

	/**
	 * Name filter keyed by the subclass's name column, plus the exactMatch flag set to true, which
	 * is handed to the script with the name.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> getNameMap(String name) {
		Map<String, Object> map = new HashMap();
		map.put(nameField, name);
		map.put(EXACT_MATCH, true);
		return map;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> getUUIDMap(String uuid) {
		Map<String, Object> map = new HashMap();
		map.put("uuid", uuid);
		return map;
	}

	/**
	 * The columns requested by every lookup, in order id, name column, uuid. Each method reads
	 * only the key it needs from the returned row.
	 */
	private List<String> getResultList() {
		List<String> list = new ArrayList<String>();
		list.add("id");
		list.add(this.nameField);
		list.add("uuid");
		return list;
	}

	/**
	 * Logs the log-formatted message as a warning and throws a 412 with that same text when no row
	 * has this id. getNameByUUID does the same for a uuid.
	 */
	@Override
	public String getNameById(int id) throws FileNotFoundException, NoSuchMethodException {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource",	new Object[]{table, getIDMap(id), getResultList()});
		if (null == result) {
			String errMsg = msgFormatter.getLogMessage("Mapping.Entry.Not.Exist.ID", new Object[]{table, id});
			logger.log(Level.WARNING, errMsg);
			throw new MaestroIllArgumentException( errMsg );
		}
		return (String) result.get(this.nameField);
	}

	@Override
	public String getNameByUUID(String uuid) throws FileNotFoundException,	NoSuchMethodException {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource",	new Object[]{table, getUUIDMap(uuid), getResultList()});
		if (null == result) {
			String errMsg = msgFormatter.getLogMessage("Mapping.Entry.Not.Exist.UUID", new Object[]{ table, uuid});
			logger.log(Level.WARNING, errMsg);
			throw new MaestroIllArgumentException( errMsg );
		}
		return (String) result.get(this.nameField);
	}

	/**
	 * Returns -1 instead of throwing when no row has this exact name, so callers must test for it.
	 * getIdByUUID does the same for a uuid. The id column is unboxed from Integer.
	 */
	@Override
	public int getIdByName(String name) throws FileNotFoundException,NoSuchMethodException {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource", new Object[]{table, getNameMap(name), getResultList()});
		if (null == result) {
			String errMsg = msgFormatter.getLogMessage("Mapping.Entry.Not.Exist.Name", new Object[]{table, name});
			logger.log(Level.WARNING, errMsg);
			return -1;
		}
		return (Integer) result.get("id");
	}

	@Override
	public int getIdByUUID(String uuid) throws FileNotFoundException,NoSuchMethodException {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource", new Object[]{table, getUUIDMap(uuid), getResultList()});
		if (null == result) {
			String errMsg = msgFormatter.getLogMessage("Mapping.Entry.Not.Exist.UUID", new Object[]{table, uuid});
			logger.log(Level.WARNING, errMsg);
			return -1;
		}
		return (Integer) result.get("id");
	}

	/**
	 * Here the logged text comes from getLogMessage but the thrown text comes from getMessage, so
	 * the exception message can differ from the log line. getUUIDByName does the same.
	 */
	@Override
	public String getUUIDById(int id) throws FileNotFoundException,NoSuchMethodException {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource", new Object[]{table, getIDMap(id), getResultList()});
		if (null == result) {
			logger.log(Level.WARNING, msgFormatter.getLogMessage("Mapping.Entry.Not.Exist.ID", new Object[]{table, id}));
			String errMsg = msgFormatter.getMessage("Mapping.Entry.Not.Exist.ID", new Object[]{table, id});
			throw new MaestroIllArgumentException( errMsg );
		}
		return (String) result.get("uuid");
	}

	@Override
	public String getUUIDByName(String name) throws FileNotFoundException,NoSuchMethodException {
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource", new Object[]{table, getNameMap(name), getResultList()});
		if (null == result) {
			logger.log(Level.WARNING, msgFormatter.getLogMessage("Mapping.Entry.Not.Exist.Name", new Object[]{table, name}));
			String errMsg = msgFormatter.getMessage("Mapping.Entry.Not.Exist.Name", new Object[]{table, name});
			throw new MaestroIllArgumentException( errMsg );
		}
		return (String) result.get("uuid");
	}
	
	/**
	 * Only tests whether a row exists and reads none of its columns. Exceptions from the script
	 * call propagate.
	 */
	@Override
	public boolean contains(int id) throws FileNotFoundException,NoSuchMethodException {
    	
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource", new Object[]{ table, getIDMap(id), getResultList() });
		if( null == result ){
			return false;
		}
		return true;
		
	}

	/**
	 * Uses the same exact-match name filter as getIdByName, so it is true exactly when that method
	 * finds a row.
	 */
	@Override
	public boolean contains(String name) throws FileNotFoundException,NoSuchMethodException {
    	
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) InvokeBindings.invokeMethod(SQLUTILS_PATH, "getResource", new Object[]{ table, getNameMap(name), getResultList() });
		if( null == result ){
			return false;
		}
		return true;
		
	}


}
