/*
 * Runs BackupTopologyProcessor through a Transformer on a one-template topology. In each case
 * checked the logbackup package is added, but the LOGBACKUP role appears only when the
 * configuration parameters are set, with BACKUP_AIX_RSYNC allowed to stay null.
 */
package com.ibm.maestro.logging.backup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.model.transform.Transformer;

public class BackupTopologyProcessorTest {

	/**
	 * Single quotes become double quotes so JSON can be written in Java strings without escapes; a
	 * value holding a real apostrophe could not be written this way.
	 */
	private static JSONObject json(String s) throws Exception {
		return JSONObject.parse(s.replace('\'', '"'));
	}

	/**
	 * A null parms leaves the parms key out of the processor entry altogether, which is the third
	 * case checked.
	 */
	private static JSONObject process(String parms) throws Exception {
		JSONObject plugins = json("{'processors': [{'class': 'com.ibm.maestro.logging.backup.BackupTopologyProcessor', 'scope': 'logbackup/1.0'"
				+ (parms == null ? "" : ", 'parms': " + parms) + "}]}");
		return new Transformer(plugins).transform(json("{'vm-templates': [{}]}"), null);
	}

	@Test
	public void logbackupRoleOnlyWhenEveryConfigParmIsSet() throws Exception {
		// BACKUP_AIX_RSYNC may be left unset
		assertEquals(json("{'vm-templates': [{'packages': ['logbackup'], 'roles': [{'name': 'LOGBACKUP', 'type': 'LOGBACKUP',"
				+ " 'plugin': 'logbackup/1.0', 'global': true, 'dashboard.visible': true}]}]}"),
				process("{'BACKUP_SERVER': 'backup.example', 'BACKUP_AIX_RSYNC': null}"));
		JSONObject packageOnly = json("{'vm-templates': [{'packages': ['logbackup']}]}");
		// BACKUP_USER left null blocks the role, unlike BACKUP_AIX_RSYNC left null above.
		assertEquals(packageOnly, process("{'BACKUP_SERVER': 'backup.example', 'BACKUP_USER': null}"));
		assertEquals(packageOnly, process(null));
	}
}
