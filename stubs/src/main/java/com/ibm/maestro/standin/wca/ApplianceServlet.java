/*
 * Stand-in for the virtual-system appliance REST API that 012's WCAClient calls (a plain
 * stand-in: it starts no machine). It holds, in memory, what the client creates: patterns with
 * their parts and scripts, virtual systems and their virtual machines (with addresses from a
 * pool), cloud IP locks, licences (pidConfiguration), and answers the catalogue reads (part2s,
 * the raw-disk add-on, clouds, hypervisors, applianceIdentifiers). Virtual machines go from
 * starting (RM01005) to started (RM01006) once wca.standin.startMillis have passed.
 */
package com.ibm.maestro.standin.wca;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApplianceServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    private final long startMillis = Long.getLong("wca.standin.startMillis", 2000L);
    private final String[] pool = System.getProperty("wca.standin.addresses", "127.0.1.1-127.0.1.254").split("-");
    private long nextId = 100;
    private final Map<String, JSONObject> patterns = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> part2s = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> systems = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> addresses = new LinkedHashMap<String, JSONObject>();
    private final Map<String, JSONObject> licences = new LinkedHashMap<String, JSONObject>();
    private final String applianceUuid = UUID.randomUUID().toString();

    @Override
    protected synchronized void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String uri = req.getRequestURI();
        int r = uri.indexOf("/resources/");
        String[] p = (r < 0 ? "" : uri.substring(r + "/resources/".length())).split("/");
        String m = req.getMethod();
        JSONObject body = null;
        if ("POST".equals(m) || "PUT".equals(m)) {
            Object o = req.getContentLength() == 0 ? null : JSON.parse(req.getInputStream());
            body = o instanceof JSONObject ? (JSONObject) o : new JSONObject();
        }
        Object out = null;
        int status = 200;
        String coll = p[0];
        if ("patterns".equals(coll)) {
            if (p.length == 1 && "POST".equals(m)) {
                JSONObject pat = create(patterns, body);
                pat.put("parts", new JSONArray());
                out = pat; status = 201;
            } else if (p.length == 2) {
                out = patterns.get(p[1]);
                if ("DELETE".equals(m) && patterns.remove(p[1]) != null) { out = null; status = 204; }
            } else if (p.length == 3 && "POST".equals(m) && patterns.containsKey(p[1])) {
                JSONObject part2 = part2s.get(String.valueOf(body.get("id")));
                if (part2 != null) {
                    JSONObject part = new JSONObject(part2);
                    part.put("id", id());
                    part.put("properties", copyProperties((JSONArray) part2.get("properties")));
                    part.put("scripts", new JSONArray());
                    ((JSONArray) patterns.get(p[1]).get("parts")).add(part);
                    out = part; status = 201;
                }
            } else if (p.length == 5 && "POST".equals(m) && patterns.containsKey(p[1])) {
                JSONObject part = find((JSONArray) patterns.get(p[1]).get("parts"), p[3]);
                if (part != null) {
                    JSONObject script = new JSONObject();
                    script.put("id", id());
                    script.put("addon", "/resources/addons/" + body.get("id"));
                    JSONArray parms = new JSONArray();
                    JSONObject size = new JSONObject();
                    size.put("key", "DISK_SIZE_GB");
                    parms.add(size);
                    script.put("parameters", parms);
                    ((JSONArray) part.get("scripts")).add(script);
                    out = script; status = 201;
                }
            }
        } else if ("part2s".equals(coll)) {
            // the catalogue part of an image: made the first time the image is asked for
            String image = req.getParameter("templateid");
            JSONObject part2 = null;
            for (JSONObject candidate : part2s.values()) {
                if (candidate.get("templateid").equals(image)) part2 = candidate;
            }
            if (part2 == null && image != null) {
                part2 = create(part2s, new JSONObject());
                part2.put("templateid", image);
                part2.put("label", "Part of image " + image);
                JSONArray props = new JSONArray();
                for (String key : new String[] { "memsize", "numvcpus", "physproccnt", "password" }) {
                    JSONObject prop = new JSONObject();
                    prop.put("key", key);
                    prop.put("value", "physproccnt".equals(key) ? "1" : "");
                    props.add(prop);
                }
                part2.put("properties", props);
            }
            JSONArray list = new JSONArray();
            if (part2 != null) list.add(part2);
            out = list;
        } else if ("addons".equals(coll)) {
            JSONArray list = new JSONArray();
            JSONObject disk = new JSONObject();
            disk.put("id", 1L);
            disk.put("name", "Default raw Disk");
            if (req.getParameter("name") == null || disk.get("name").equals(req.getParameter("name"))) list.add(disk);
            out = list;
        } else if ("virtualSystems".equals(coll)) {
            if (p.length == 1 && "POST".equals(m)) {
                out = createSystem(body); status = 201;
            } else if (p.length == 1) {
                JSONArray list = new JSONArray();
                for (JSONObject vs : systems.values()) {
                    if (req.getParameter("type") == null || req.getParameter("type").equals(vs.get("type"))) list.add(view(vs));
                }
                out = list;
            } else {
                JSONObject vs = systems.get(p[1]);
                if (vs != null && p.length == 2) {
                    out = view(vs);
                    if ("DELETE".equals(m)) {
                        for (Object vm : (JSONArray) vs.get("vms")) release((JSONObject) vm);
                        systems.remove(p[1]);
                        out = null; status = 204;
                    }
                } else if (vs != null && p.length == 3 && "POST".equals(m)) {
                    JSONObject base = find((JSONArray) vs.get("vms"), String.valueOf(body.get("virtualmachine")).replaceAll(".*/", ""));
                    if (base != null) {
                        JSONObject vm = createVm((String) body.get("identifier"), (Number) base.get("memory"), (Number) base.get("cpucount"), null);
                        ((JSONArray) vs.get("vms")).add(vm);
                        out = new JSONArray(); ((JSONArray) out).add(vm); status = 201;
                    }
                } else if (vs != null && p.length == 3) {
                    JSONArray list = new JSONArray();
                    for (Object vm : (JSONArray) vs.get("vms")) list.add(tick((JSONObject) vm));
                    out = list;
                } else if (vs != null && p.length == 4) {
                    JSONObject vm = find((JSONArray) vs.get("vms"), p[3]);
                    if (vm != null && "DELETE".equals(m)) {
                        release(vm);
                        ((JSONArray) vs.get("vms")).remove(vm);
                        status = 204;
                    } else if (vm != null && "PUT".equals(m)) {
                        // The desired status is copied straight into currentstatus, so a requested
                        // change of state is finished at once, whereas the appliance moves a
                        // machine through its states over time.
                        vm.put("currentstatus", body.get("desiredstatus"));
                        out = vm;
                    } else if (vm != null) {
                        out = tick(vm);
                    }
                }
            }
        } else if ("clouds".equals(coll) && p.length == 2) {
            JSONObject cloud = new JSONObject();
            // Any numeric id gives a cloud group here, always of vendor ESX, and nothing checks
            // that the group exists; the appliance answers only for cloud groups it has defined.
            cloud.put("id", Long.valueOf(p[1]));
            cloud.put("name", "Cloud group " + p[1]);
            cloud.put("vendor", "ESX");
            out = cloud;
        } else if ("clouds".equals(coll) && p.length == 3 && "POST".equals(m)) {
            JSONArray ips = new JSONArray();
            int n = Integer.parseInt(String.valueOf(body.get("numberips") == null ? "1" : body.get("numberips")));
            for (int i = 0; i < n; i++) {
                JSONObject ip = lockFree((String) body.get("correlationid"));
                if (ip == null) break;
                ips.add("/resources/ipAddresses/" + ip.get("id"));
            }
            if (ips.size() == n) { out = ips; status = 201; }
            else { status = 409; out = message("No free address in cloud group " + p[1]); }
        } else if ("clouds".equals(coll) && p.length == 3 && "PUT".equals(m)) {
            for (JSONObject ip : addresses.values()) {
                JSONArray which = (JSONArray) body.get("ips");
                boolean named = which == null || which.contains("/resources/ipAddresses/" + ip.get("id"));
                if (named && body.get("correlationid").equals(ip.get("correlationid"))) unlock(ip);
            }
        } else if ("ipAddresses".equals(coll) && p.length == 2) {
            out = addresses.get(p[1]);
        } else if ("hypervisors".equals(coll) && p.length == 2) {
            JSONObject hv = new JSONObject();
            hv.put("id", Long.valueOf(p[1]));
            // Every hypervisor gets the same loopback address, and its UUID comes from the id
            // alone, so repeated reads agree; the appliance reports the address and UUID of the
            // host it actually manages.
            hv.put("address", "https://127.0.0.1:443/sdk");
            hv.put("uuid", UUID.nameUUIDFromBytes(("hypervisor" + p[1]).getBytes()).toString());
            out = hv;
        } else if ("appliance".equals(coll)) {
            JSONObject app = new JSONObject();
            app.put("type", "standin");
            app.put("group", "default");
            app.put("name", req.getServerName());
            app.put("uuid", applianceUuid);
            out = app;
        } else if ("pidConfiguration".equals(coll)) {
            if (p.length == 1 && "POST".equals(m)) {
                out = create(licences, body); status = 201;
            } else if (p.length == 1) {
                out = new JSONArray(licences.values());
            } else if ("DELETE".equals(m) && licences.remove(p[1]) != null) {
                status = 204;
            } else {
                out = licences.get(p[1]);
            }
        }
        if (out == null && status == 200) {
            status = 404;
            out = message("Resource not found: " + uri);
        }
        resp.setStatus(status);
        if (out != null) {
            resp.setContentType("application/json");
            resp.getOutputStream().write(out.toString().getBytes("UTF-8"));
        }
    }

    private Long id() {
        return Long.valueOf(++nextId);
    }

    private JSONObject create(Map<String, JSONObject> where, JSONObject data) {
        JSONObject o = new JSONObject(data);
        o.put("id", id());
        o.put("created", Long.valueOf(System.currentTimeMillis()));
        where.put(o.get("id").toString(), o);
        return o;
    }

    private static JSONObject find(JSONArray list, String id) {
        for (Object o : list) {
            if (String.valueOf(((JSONObject) o).get("id")).equals(id)) return (JSONObject) o;
        }
        return null;
    }

    private static JSONArray copyProperties(JSONArray props) {
        JSONArray copy = new JSONArray();
        for (Object o : props) copy.add(new JSONObject((JSONObject) o));
        return copy;
    }

    private static JSONObject message(String text) {
        JSONObject o = new JSONObject();
        o.put("message", text);
        return o;
    }

    private JSONObject createSystem(JSONObject body) {
        JSONArray vms = new JSONArray();
        for (Object o : (JSONArray) body.get("parts")) {
            JSONObject part = (JSONObject) o;
            String ipId = null;
            JSONArray nics = (JSONArray) part.get("nics");
            if (nics != null && !nics.isEmpty() && !((JSONArray) nics.get(0)).isEmpty()) {
                ipId = (String) ((JSONObject) ((JSONArray) nics.get(0)).get(0)).get("ipAddressid");
            }
            vms.add(createVm((String) part.get("identifier"), number(part, "memsize"), number(part, "numvcpus"), ipId));
        }
        JSONObject vs = create(systems, new JSONObject());
        for (String k : new String[] { "name", "type", "pattern", "cloud", "environmentProfile", "ipType" }) {
            if (body.get(k) != null) vs.put(k, body.get(k));
        }
        vs.put("vms", vms);
        return view(vs);
    }

    private static Number number(JSONObject part, String key) {
        for (Object o : (JSONArray) part.get("properties")) {
            JSONObject prop = (JSONObject) o;
            if (key.equals(prop.get("key")) && prop.get("value") != null && !"".equals(prop.get("value"))) {
                return Long.valueOf(String.valueOf(prop.get("value")));
            }
        }
        return null;
    }

    private JSONObject createVm(String identifier, Number memory, Number cpus, String ipResource) {
        JSONObject ip = ipResource == null ? lockFree(identifier) : addresses.get(ipResource.replaceAll(".*/", ""));
        JSONObject vm = new JSONObject();
        vm.put("id", id());
        vm.put("identifier", identifier);
        vm.put("uuid", UUID.randomUUID().toString());
        vm.put("created", Long.valueOf(System.currentTimeMillis()));
        vm.put("currentstatus", "RM01005");
        vm.put("hypervisor", "/resources/hypervisors/1");
        if (memory != null) vm.put("memory", memory);
        if (cpus != null) vm.put("cpucount", cpus);
        vm.put("ownIp", ipResource == null && ip != null);
        JSONArray nics = new JSONArray();
        if (ip != null) {
            ip.put("currentstatus", "RM01016");
            JSONObject nic = new JSONObject();
            nic.put("type", "public");
            nic.put("ip", "/resources/ipAddresses/" + ip.get("id"));
            nic.put("ip_address", ip.get("ipaddress"));
            nic.put("ip_hostname", "vm-" + String.valueOf(ip.get("ipaddress")).replace('.', '-'));
            nics.add(nic);
        }
        vm.put("nics", nics);
        return vm;
    }

    /** Moves a starting machine to started once its start time has passed. */
    private JSONObject tick(JSONObject vm) {
        if ("RM01005".equals(vm.get("currentstatus"))
            && System.currentTimeMillis() - ((Long) vm.get("created")).longValue() >= startMillis) {
            vm.put("currentstatus", "RM01006");
        }
        return vm;
    }

    /** The system's status follows its machines: started when all are, else starting. */
    private JSONObject view(JSONObject vs) {
        JSONObject v = new JSONObject(vs);
        v.remove("vms");
        String status = "RM01006";
        for (Object vm : (JSONArray) vs.get("vms")) {
            if (!"RM01006".equals(tick((JSONObject) vm).get("currentstatus"))) status = "RM01005";
        }
        v.put("currentstatus", status);
        return v;
    }

    private void release(JSONObject vm) {
        if (Boolean.TRUE.equals(vm.get("ownIp"))) {
            for (Object nic : (JSONArray) vm.get("nics")) {
                JSONObject ip = addresses.get(((String) ((JSONObject) nic).get("ip")).replaceAll(".*/", ""));
                if (ip != null) unlock(ip);
            }
        }
    }

    private static void unlock(JSONObject ip) {
        ip.put("currentstatus", "RM01082");
        ip.remove("correlationid");
    }

    /** Locks the first address of the pool nobody holds. */
    private JSONObject lockFree(String correlationId) {
        long first = toLong(pool[0]), last = toLong(pool[pool.length - 1]);
        for (long a = first; a <= last; a++) {
            String text = ((a >> 24) & 255) + "." + ((a >> 16) & 255) + "." + ((a >> 8) & 255) + "." + (a & 255);
            JSONObject ip = null;
            for (JSONObject candidate : addresses.values()) {
                if (text.equals(candidate.get("ipaddress"))) ip = candidate;
            }
            if (ip == null) {
                ip = create(addresses, new JSONObject());
                ip.put("ipaddress", text);
            } else if (!"RM01082".equals(ip.get("currentstatus"))) {
                continue;
            }
            ip.put("currentstatus", "RM01016");
            ip.put("correlationid", correlationId);
            return ip;
        }
        return null;
    }

    private static long toLong(String dotted) {
        long v = 0;
        for (String b : dotted.trim().split("\\.")) v = (v << 8) | Long.parseLong(b);
        return v;
    }
}
