/*
 * Lookup contract between a record's int id, its name and its uuid, plus existence checks by id or
 * by name. Every method may throw FileNotFoundException and NoSuchMethodException, which
 * AbstractMapping passes on from its script call.
 */
package com.ibm.purescale.users.util;

import java.io.FileNotFoundException;

public interface Mapping {
	String getNameById(int id) throws FileNotFoundException,NoSuchMethodException;
	String getNameByUUID(String uuid) throws FileNotFoundException,NoSuchMethodException;
	int getIdByName(String name) throws FileNotFoundException,NoSuchMethodException;
	int getIdByUUID(String uuid) throws FileNotFoundException,NoSuchMethodException;
	boolean contains(int id) throws FileNotFoundException,NoSuchMethodException;
	boolean contains(String name) throws FileNotFoundException,NoSuchMethodException;
	
	String getUUIDById(int id) throws FileNotFoundException,NoSuchMethodException;
	String getUUIDByName(String name) throws FileNotFoundException,NoSuchMethodException;
	
}
