package com.ibm.maestro.audit.event;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.maestro.audit.utils.AuditDataFileHandler;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AuditEventRecordTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private static AuditEventRecord record() throws Exception {
      Map<String, Object> v = new HashMap<String, Object>();
      v.put(AbstractEventRecord.KEY_EVENT_TIMESTAMP, new Timestamp(1234567L));
      v.put(AbstractEventRecord.KEY_EVENT_USER_ID, "admin");
      v.put(AbstractEventRecord.KEY_EVENT_CLIENT_IP, "10.1.2.3");
      v.put(AbstractEventRecord.KEY_EVENT_REQUEST_URI, "/resources/users");
      v.put(AbstractEventRecord.KEY_EVENT_REQUEST_METHOD, "POST");
      v.put(AbstractEventRecord.KEY_EVENT_MESSAGE_ID, "CWZSE6046I");
      v.put(AbstractEventRecord.KEY_EVENT_ACTION_PARMS, new String[] { "a,b", "c|d#", "x=y&z" });
      v.put(AbstractEventRecord.KEY_EVENT_MESSAGE_PARMS, new String[] { "bob" });
      AuditEventRecord r = new AuditEventRecord("KS", v, "evt-1");
      r.setRecoveryProcess(true);
      return r;
   }

   private static void assertSame(AuditEventRecord r) {
      assertEquals(1234567L, r.getTimestamp());
      assertEquals("KS", r.getCompType());
      assertEquals("POST", r.getActionId());
      assertEquals("/resources/users", r.getResourceName());
      assertEquals("admin", r.getUserId());
      assertEquals("10.1.2.3", r.getIpAddress());
      assertEquals("3.1.0.1", r.getFirmwareVersion());
      assertEquals("evt-1", r.getAdditionalData().get(AbstractEventRecord.KEY_EVENT_CORRELATOR_ID));
      assertEquals("CWZSE6046I", r.getAdditionalData().get(AbstractEventRecord.KEY_EVENT_MESSAGE_ID));
      assertArrayEquals(new String[] { "a,b", "c|d#", "x=y&z" },
            AbstractEventRecord.string2array(r.getAdditionalData().get(AbstractEventRecord.KEY_EVENT_ACTION_PARMS)));
      assertTrue(r.isRecoveryProcess());
   }

   @Test
   public void csvRoundTripKeepsFieldsAndAllAdditionalData() throws Exception {
      String csv = record().serialize("csv", false);
      assertTrue(csv.startsWith("3.1.0.1,1234567,KS,POST,1,/resources/users,admin,10.1.2.3,"));
      assertSame(AuditEventRecord.unserialize(csv.trim(), "csv"));
   }

   @Test
   public void theTemporaryFileGivesTheRecordBackWithACommaInAField() throws Exception {
      Map<String, String> config = new HashMap<String, String>();
      config.put(AuditDataFileHandler.KEY_TMPDIR, tmp.getRoot().getPath());
      AuditDataFileHandler files = new AuditDataFileHandler(config);
      AuditEventRecord r = record();
      r.addEventData(AbstractEventRecord.KEY_EVENT_USER_ID, "smith, john");
      files.createRecord("evt-1", r);
      assertArrayEquals(new String[] { "evt-1" }, files.listRecord());
      AbstractEventRecord back = files.getEventRecord("evt-1");
      assertEquals("smith, john", back.getUserId());
      assertEquals("10.1.2.3", back.getIpAddress());
      files.removeRecord("evt-1");
      assertEquals(0, files.listRecord().length);
   }

   @Test
   public void jsonRoundTripWithDescriptions() throws Exception {
      String json = record().serialize("json", true);
      JSONObject jo = JSONObject.parse(json);
      assertEquals("CWZSE6046I User bob logged in.", ((JSONObject) jo.get("message")).get("description"));
      assertEquals("true", jo.get("recovery-process"));
      assertSame(AuditEventRecord.unserialize(json, "json"));
   }

   @Test
   public void aSecondSerializeKeepsTheFirmwareOfTheAdditionalData() throws Exception {
      AuditEventRecord r = record();
      r.addEventData(AbstractEventRecord.KEY_EVENT_FIRMWARE, "3.2.0.0-b1");
      assertTrue(r.serialize("csv", false).startsWith("3.2.0.0,"));
      assertTrue(r.serialize("csv", false).startsWith("3.2.0.0,"));
   }

   @Test(expected = com.ibm.maestro.audit.exception.AuditEventException.class)
   public void unknownFormatIsRefused() throws Exception {
      record().serialize("xml", false);
   }
}
