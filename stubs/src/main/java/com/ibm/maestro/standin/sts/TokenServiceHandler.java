/*
 * Stand-in for the security token service (a plain stand-in for the platform's sign-in server),
 * answering on this machine's loopback, under /sts/ of the storehouse stand-in, the calls that
 * 022's delegators (UserServiceDelegator, FederatedUserRegistryDelegator, TrustServiceDelegator),
 * 001's DeploymentInletHelper/STSUtil and 002's GenerateKeysAndTokens (BY_IPAS registration) make.
 * Users and groups are the storehouse documents the file user registry and the storehouse
 * indexes read: admin/users/<uuid>/userdata.json (uuid, userid, salted password hash, type,
 * roles, groups, profileData) with usercrypto.json (salt, key pair, shared keys), and
 * admin/groups/<gid>/groupdata.json (gid, name, roles, members). The token service key pair is
 * TS_PRIVATE_KEY/TS_PUBLIC_KEY of a keysNtokens properties file. Tokens are signed with the
 * project's RSAUtils. Users sign in (user login, Basic credentials)
 * through the project's user registry handed in with setUserRegistry (002's SecurityUserRegistry:
 * FileUserRegistry, LDAPUserRegistry, DevCloudUserRegistry; see TokenService); without one
 * nobody signs in.
 *   /sts/tokens/...                users, groups, roles, profiles, user data, user tokens
 *   /sts/admin/userregistry/...    HEAD users/<id>, groups/<name>, answered by the user registry
 *   /sts/ts/...                    user public/shared keys, root CA certificate, secret, inlet
 *                                  and agent tokens and public keys of a deployment, server
 *                                  registration. <deployment>/secrettoken (a signed-in caller),
 *                                  requestdeploymentinlettoken, agentToken and publickey,
 *                                  agentcertsig/<deployment> (a signed-in caller) and
 *                                  rootcacertificate are handed to the trust service given with
 *                                  setTrustService (002's AbstractTrustService: it checks the
 *                                  caller's access, makes the tokens with the deployment's keys
 *                                  held in the storehouse, and its certificate authority signs the
 *                                  agent's certificate); without one (main) a deployment's public
 *                                  key is read here, as the agent server asks it; a refused server
 *                                  registration (403) says why in "msg"
 * Start: StorehouseHttpServer with TokenServiceHandler.main(<data dir> <port> <keysNtokens file>
 * [<deployment service port>]); with a deployment service port, the kernel deployment service
 * stand-in runs in the same process over the same files.
 */
package com.ibm.maestro.standin.sts;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.common.http.MaestroUserPrincipal;
import com.ibm.maestro.common.utils.RSAUtils;
import com.ibm.maestro.common.utils.SecurityContextHelper;
import com.ibm.maestro.kernel.deployment.DeploymentServiceServer;
import com.ibm.maestro.security.internal.token.RSAToken;
import com.ibm.maestro.security.utils.SecurityUtils;
import com.ibm.purescale.security.AbstractUserRegistry;
import com.ibm.purescale.security.SecurityUserRegistry;
import com.ibm.purescale.security.TrustService;
import com.ibm.purescale.security.UserServiceException;
import com.ibm.maestro.storehouse.StorageServer;
import com.ibm.maestro.storehouse.server.StorehouseHttpServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.ws.rs.core.Response;

import org.apache.commons.codec.binary.Base64;

public class TokenServiceHandler implements HttpHandler {

    public static final String CONTEXT = "/sts/";
    private static final String RSTR = "RequestSecurityTokenResponse";

    private final RSAUtils rsa = new RSAUtils();
    private final Properties keys;
    private final StorageServer store;
    private volatile SecurityUserRegistry registry;
    private volatile TrustService trust;
    private static final String USERS = "admin/users/";
    private static final String GROUPS = "admin/groups/";
    /** The routes /ts/<deployment>/<route> the trust service answers. */
    private static final List<String> TRUSTED = Arrays.asList("secrettoken", "requestdeploymentinlettoken", "agentToken", "publickey");

    /**
     * @param keys the token service's keys (TS_PRIVATE_KEY, TS_PUBLIC_KEY), as GenerateKeysAndTokens writes them
     * @param store the storehouse files (deployment keys)
     */
    public TokenServiceHandler(Properties keys, StorageServer store) {
        this.keys = keys;
        this.store = store;
    }

    /** The trust service the certificate route hands on to. */
    public void setTrustService(TrustService trust) {
        this.trust = trust;
    }

    /** The user registry users sign in with. */
    public void setUserRegistry(SecurityUserRegistry registry) {
        this.registry = registry;
    }

    /** Adds a user as the file user registry stores it; returns its uuid. */
    public synchronized String addUser(String userid, String password, String type, List<String> roles) throws Exception {
        JSONObject data = new JSONObject();
        data.put("userid", userid);
        data.put("type", type == null ? "FileUserRegistry" : type);
        JSONArray r = new JSONArray();
        if (roles != null) r.addAll(roles);
        data.put("roles", r);
        data.put("groups", new JSONArray());
        String salt = AbstractUserRegistry.generateSalt();
        data.put("password", AbstractUserRegistry.hashPassword(password, salt));
        JSONObject crypto = new JSONObject();
        crypto.put("salt", salt);
        crypto.put("algorithm", "SHA-1");
        String[] pair = rsa.generateKeyPairs();
        data.put("privateKey", pair[0]);
        data.put("publicKey", pair[1]);
        String[] shared = rsa.generateClientSymmetricKey();
        data.put("sharedKey", shared[0]);
        data.put("fallbackSharedKey", shared[1]);
        return storeUser(data, crypto);
    }

    /** Writes userdata.json and usercrypto.json of a user (uuid made when missing); crypto fields move to usercrypto.json. */
    private String storeUser(JSONObject data, JSONObject crypto) throws IOException {
        String uuid = (String) data.get("uuid");
        if (uuid == null) {
            uuid = store.createNamespace(USERS);
            data.put("uuid", uuid);
        }
        for (String k : new String[] { "salt", "algorithm", "privateKey", "publicKey", "sharedKey", "fallbackSharedKey" }) {
            if (data.containsKey(k)) crypto.put(k, data.remove(k));
        }
        if (!data.containsKey("roles")) data.put("roles", new JSONArray());
        if (!data.containsKey("groups")) data.put("groups", new JSONArray());
        write(USERS + uuid + "/userdata.json", data);
        // the user's "groups" (names, as the UserService writes them) decide the members of each group
        for (JSONObject g : all(GROUPS, "groupdata.json")) {
            JSONArray members = (JSONArray) g.get("members");
            boolean member = ((JSONArray) data.get("groups")).contains(g.get("name"));
            if (member != members.contains(uuid)) {
                if (member) members.add(uuid); else members.remove(uuid);
                write(GROUPS + g.get("gid") + "/groupdata.json", g);
            }
        }
        JSONObject old = read(USERS + uuid + "/usercrypto.json");
        if (old != null) {
            old.putAll(crypto);
            crypto = old;
        }
        write(USERS + uuid + "/usercrypto.json", crypto);
        return uuid;
    }

    private JSONObject read(String path) throws IOException {
        return store.exists(path) ? JSONObject.parse(new String(store.read(path), "UTF-8")) : null;
    }

    private void write(String path, JSONObject doc) throws IOException {
        store.put(path, doc.serialize().getBytes("UTF-8"), "application/json", null, null);
    }

    private List<JSONObject> all(String collection, String file) throws IOException {
        List<JSONObject> docs = new ArrayList<JSONObject>();
        if (store.exists(collection)) {
            for (String id : store.list(collection, false, null, false, -1)) {
                JSONObject doc = read(collection + id.replace("/", "") + "/" + file);
                if (doc != null) docs.add(doc);
            }
        }
        return docs;
    }

    private JSONObject user(String uuid) throws IOException {
        return uuid == null || uuid.contains("/") ? null : read(USERS + uuid + "/userdata.json");
    }

    private JSONObject crypto(JSONObject u) throws IOException {
        return read(USERS + u.get("uuid") + "/usercrypto.json");
    }

    /** The user the user registry signs in with this password (the registry answers its uuid), or null. */
    private JSONObject signIn(String userid, String password) throws IOException {
        if (registry == null || userid == null) return null;
        try {
            return user(registry.authenticate(userid, password));
        } catch (UserServiceException e) {
            return null;
        }
    }

    private void setPassword(JSONObject u, String password) throws IOException {
        String salt = AbstractUserRegistry.generateSalt();
        u.put("password", AbstractUserRegistry.hashPassword(password, salt));
        JSONObject c = new JSONObject();
        c.put("salt", salt);
        storeUser(u, c);
    }

    private JSONObject group(String gid) throws IOException {
        return gid == null || gid.contains("/") ? null : read(GROUPS + gid + "/groupdata.json");
    }

    public void handle(HttpExchange x) throws IOException {
        // the trust service and the ACL check's lookups go out through Wink, which reads its
        // settings with the thread's context class loader
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader());
        try {
            String raw = x.getRequestURI().getRawPath().substring(CONTEXT.length());
            Map<String, String> matrix = new LinkedHashMap<String, String>();
            String[] semi = raw.split(";");
            for (int i = 1; i < semi.length; i++) {
                String[] kv = semi[i].split("=", 2);
                matrix.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String[] p = semi[0].split("/");
            for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], "UTF-8");
            Map<String, String> query = new LinkedHashMap<String, String>();
            if (x.getRequestURI().getRawQuery() != null) {
                for (String kv : x.getRequestURI().getRawQuery().split("&")) {
                    String[] pair = kv.split("=", 2);
                    query.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
                }
            }
            byte[] in = StorehouseHttpServer.readAll(x.getRequestBody());
            Object body = in.length == 0 ? null : JSON.parse(new String(in, "UTF-8"));
            JSONObject json = body instanceof JSONObject ? (JSONObject) body : null;
            Object out = trust != null && p.length == 3 && "ts".equals(p[0]) && TRUSTED.contains(p[2]) ? trusted(x, p[1], p[2], query, json)
                : route(x, x.getRequestMethod(), p, matrix, query, json);
            if (out instanceof Integer) {
                reply(x, (Integer) out, null);
            } else if (out instanceof Response) {
                reply(x, ((Response) out).getStatus(), ((Response) out).getEntity());
            } else if (out == null) {
                reply(x, 404, StorehouseHttpServer.message("Not found: " + x.getRequestURI()));
            } else {
                boolean reset = "POST".equals(x.getRequestMethod()) && p.length > 3 && "password".equals(p[3])
                    && !(json != null && json.containsKey("password"));
                reply(x, reset ? 201 : 200, out);
            }
        } catch (Exception e) {
            reply(x, 500, StorehouseHttpServer.message(String.valueOf(e)));
        } finally {
            x.close();
        }
    }

    private synchronized Object route(HttpExchange x, String m, String[] p, Map<String, String> matrix, Map<String, String> query, JSONObject body) throws Exception {
        String area = p[0];
        if ("tokens".equals(area)) {
            return tokens(x, m, Arrays.copyOfRange(p, 1, p.length), matrix, query, body);
        } else if ("admin".equals(area) && p.length == 4 && "HEAD".equals(m)) {
            boolean found = "users".equals(p[2]) ? registry.isUserExistInRegistry(p[3]) : registry.isGroupExist(p[3]);
            return found ? 200 : 404;
        } else if ("ts".equals(area)) {
            return ts(x, m, Arrays.copyOfRange(p, 1, p.length), query, body);
        }
        return null;
    }

    private Object tokens(HttpExchange x, String m, String[] p, Map<String, String> matrix, Map<String, String> query, JSONObject body) throws Exception {
        String what = p.length > 0 ? p[0] : "";
        if ("keys".equals(what)) {
            JSONObject u = caller(x);
            if (u == null) return null;
            JSONObject c = crypto(u), r = new JSONObject();
            r.put("publicKey", c.get("publicKey"));
            r.put("privateKey", c.get("privateKey"));
            return r;
        } else if ("registrytype".equals(what)) {
            return "file";
        } else if ("users".equals(what)) {
            return usersCall(m, p, matrix, query, body);
        } else if ("groups".equals(what)) {
            return groupsCall(m, p, body, query);
        } else if ("roles".equals(what) && p.length == 3) {
            JSONObject r = new JSONObject();
            boolean ofGroups = "groups".equals(p[2]);
            for (JSONObject o : ofGroups ? all(GROUPS, "groupdata.json") : all(USERS, "userdata.json")) {
                if (((JSONArray) o.get("roles")).contains(p[1])) {
                    r.put(o.get(ofGroups ? "gid" : "uuid"), o.get(ofGroups ? "name" : "userid"));
                }
            }
            return r;
        } else if ("profiles".equals(what) && p.length == 2) {
            JSONObject u = user(p[1]);
            if (u == null) return null;
            Object old = u.get("profileData");
            if ("DELETE".equals(m)) {
                u.remove("profileData");
            } else {
                u.put("profileData", body);
            }
            storeUser(u, new JSONObject());
            return "DELETE".equals(m) ? (old == null ? new JSONObject() : old) : body;
        } else if (p.length == 2 && "token".equals(p[1])) {
            JSONObject u = user(p[0]);
            if (u == null) return null;
            JSONObject t = new JSONObject();
            t.put("token", userToken(u));
            return t;
        }
        return null;
    }

    private Object usersCall(String m, String[] p, Map<String, String> matrix, Map<String, String> query, JSONObject body) throws Exception {
        if (p.length == 1 && "POST".equals(m)) {
            // authenticate (?validate=false) or validate (?validate=true)
            JSONObject u = signIn((String) body.get("user"), (String) body.get("password"));
            if (u == null) return 401;
            JSONObject r = info(u);
            r.put("token", userToken(u));
            return r;
        } else if (p.length == 1) {
            JSONArray list = new JSONArray();
            boolean admin = !"false".equals(matrix.get("includeCbadmin"));
            for (JSONObject u : all(USERS, "userdata.json")) {
                if (admin || !"cbadmin".equals(u.get("userid"))) list.add(info(u));
            }
            JSONObject r = new JSONObject();
            r.put("users", list);
            return r;
        } else if ("data".equals(p[1]) && p.length == 2) {
            // the user data a user registry made (createUserData) or replaces
            JSONObject data = new JSONObject(body);
            if ("POST".equals(m) && byUserid((String) data.get("userid")) != null) return 409;
            // the data read back (users/<uuid>/data) has no password: a replacement keeps the stored one
            JSONObject old = "PUT".equals(m) ? user((String) data.get("uuid")) : null;
            if (old != null && !data.containsKey("password")) data.put("password", old.get("password"));
            JSONObject c = new JSONObject();
            if (data.containsKey("salt")) c.put("salt", data.get("salt"));
            storeUser(data, c);
            return 200;
        }
        boolean byName = "username".equals(query.get("type")) || "HEAD".equals(m) || ("POST".equals(m) && p.length == 2);
        JSONObject u = byName ? byUserid(p[1]) : user(p[1]);
        if ("POST".equals(m) && p.length == 2) {
            if (u != null) return 409;
            return info(user(addUser(p[1], (String) body.get("password"), (String) body.get("type"), null)));
        }
        if (u == null) return null;
        if ("HEAD".equals(m)) return 200;
        if (p.length == 3 && "password".equals(p[2])) {
            String password = (String) body.get("password");
            JSONObject r = new JSONObject();
            if (password == null) {
                password = UUID.randomUUID().toString().substring(0, 12);
                r.put("password", password);
            } else {
                r.put("result", Boolean.TRUE);
            }
            setPassword(u, password);
            return r;
        } else if (p.length == 3 && "data".equals(p[2])) {
            JSONObject r = new JSONObject(u);
            r.remove("password");
            return r;
        } else if ("DELETE".equals(m)) {
            for (JSONObject g : all(GROUPS, "groupdata.json")) {
                if (((JSONArray) g.get("members")).remove(u.get("uuid"))) write(GROUPS + g.get("gid") + "/groupdata.json", g);
            }
            JSONObject r = new JSONObject();
            r.put("result", Boolean.valueOf(store.delete(USERS + u.get("uuid") + "/")));
            return r;
        } else if ("PUT".equals(m)) {
            for (Object k : body.keySet()) {
                if (!"uuid".equals(k) && !"password".equals(k)) u.put(k, body.get(k));
            }
            storeUser(u, new JSONObject());
            return info(u);
        }
        return "username".equals(query.get("type")) ? u.get("uuid") : u.get("userid");
    }

    private Object groupsCall(String m, String[] p, JSONObject body, Map<String, String> query) throws Exception {
        if (p.length == 1 && "POST".equals(m)) {
            if (byGroupName((String) body.get("name")) != null) return 409;
            JSONObject g = new JSONObject(body);
            g.put("gid", store.createNamespace(GROUPS));
            if (!g.containsKey("members")) g.put("members", new JSONArray());
            if (!g.containsKey("roles")) g.put("roles", new JSONArray());
            saveGroup(g);
            JSONObject r = new JSONObject();
            r.put("groupid", g.get("gid"));
            return r;
        } else if (p.length == 1) {
            JSONObject r = new JSONObject();
            for (JSONObject g : all(GROUPS, "groupdata.json")) r.put(g.get("name"), g.get("gid"));
            return r;
        }
        JSONObject g = group(p[1]);
        if (g == null) g = byGroupName(p[1]);
        // the group every user is in (the UserService names it without asking), until it is stored
        if (g == null && ("g-0".equals(p[1]) || "Everyone".equals(p[1]))) g = JSONObject.parse("{\"gid\": \"g-0\", \"name\": \"Everyone\", \"roles\": [], \"members\": []}");
        if (g == null) return null;
        if ("HEAD".equals(m)) return 200;
        JSONObject r = new JSONObject();
        if (p.length == 3 && "gid".equals(p[2])) {
            r.put("groupid", g.get("gid"));
        } else if (p.length == 3 && "name".equals(p[2])) {
            r.put("groupname", g.get("name"));
        } else if (p.length == 3 && "members".equals(p[2])) {
            for (Object uuid : (JSONArray) g.get("members")) {
                JSONObject u = user((String) uuid);
                if (u != null) r.put(uuid, u.get("userid"));
            }
        } else if ("DELETE".equals(m)) {
            g.put("members", new JSONArray());
            saveGroup(g);
            store.delete(GROUPS + g.get("gid") + "/");
            return 200;
        } else if ("PUT".equals(m)) {
            if (body != null) {
                for (Object k : body.keySet()) {
                    if (!"gid".equals(k)) g.put(k, body.get(k));
                }
            }
            saveGroup(g);
            r.put("result", Boolean.TRUE);
        } else {
            r.putAll(g);
            if (!"true".equals(query.get("members"))) r.remove("members");
        }
        return r;
    }

    /** Writes groupdata.json and keeps the "groups" (group names) of the users in step with its members. */
    private void saveGroup(JSONObject g) throws IOException {
        write(GROUPS + g.get("gid") + "/groupdata.json", g);
        JSONArray members = (JSONArray) g.get("members");
        for (JSONObject u : all(USERS, "userdata.json")) {
            JSONArray in = (JSONArray) u.get("groups");
            boolean member = members.contains(u.get("uuid"));
            if (member != in.contains(g.get("name"))) {
                if (member) in.add(g.get("name")); else in.remove(g.get("name"));
                write(USERS + u.get("uuid") + "/userdata.json", u);
            }
        }
    }

    private Object ts(HttpExchange x, String m, String[] p, Map<String, String> query, JSONObject body) throws Exception {
        if (p.length >= 2 && "users".equals(p[0])) {
            JSONObject u = byUserid(p[1]);
            if (u == null) u = user(p[1]);
            if (u == null) return null;
            JSONObject c = crypto(u), r = new JSONObject();
            if (p.length == 4 && "algorithm".equals(p[2])) {
                r.put("sharedKey", c.get("AES128".equals(p[3]) ? "fallbackSharedKey" : "sharedKey"));
            } else {
                r.put("publicKey", c.get("publicKey"));
            }
            return r;
        } else if (p.length == 1 && "rootcacertificate".equals(p[0]) && trust != null) {
            // the root CA's certificate (base64 DER) from the trust service's certificate authority
            return trust.getRootCACertificate();
        } else if (p.length == 1 && "servers".equals(p[0]) && "POST".equals(m)) {
            return register(x, body);
        } else if (p.length == 2 && "agentcertsig".equals(p[0]) && "GET".equals(m) && trust != null) {
            if (caller(x) == null) return 401;
            // a key pair and certificate for the deployment's agent, signed by the root CA
            Response r = trust.getAgentCertificateAndSignature(p[1]);
            return r.getStatus() == 200 ? r.getEntity() : Integer.valueOf(r.getStatus());
        } else if (p.length == 2 && "publickey".equals(p[1])) {
            // without a trust service: the deployment's public key from its virtualid.json
            JSONObject keys = read("user/deployments/" + p[0] + "/virtualid.json");
            String owner = query.containsKey("owner") ? query.get("owner") : "ADMIN";
            if (keys == null || keys.get(owner) == null) return null;
            JSONObject inner = new JSONObject(), r = new JSONObject();
            inner.put("publickey", keys.get(owner));
            r.put(RSTR, inner);
            return r;
        }
        return null;
    }

    /** Registration of servers (BY_IPAS): a header signed with the token service key gets tokens for each key. */
    private Object register(HttpExchange x, JSONObject body) throws Exception {
        String header = x.getRequestHeaders().getFirst("X-IWD-Authorization");
        JSONObject h = header == null ? null : (JSONObject) JSON.parse(header);
        JSONObject userData = h == null ? null : (JSONObject) h.get("userdata");
        if (userData == null || !rsa.verifySignature((String) userData.get("date"), (String) h.get("signature"), keys.getProperty("TS_PUBLIC_KEY"))) {
            JSONObject refusal = new JSONObject();
            refusal.put("msg", "The registration is not signed with the token service's key.");
            return Response.status(403).entity(refusal).build();
        }
        JSONArray tokens = new JSONArray();
        for (Object o : (JSONArray) body.get("keys")) {
            JSONObject k = (JSONObject) o;
            String uniqueId = k.get("processid") + "-" + UUID.randomUUID().toString().substring(0, 8);
            JSONObject attrs = new JSONObject();
            attrs.put("privateKey", keys.getProperty("TS_PRIVATE_KEY"));
            attrs.put("type", "admin");
            attrs.put("userID", "u-0");
            attrs.put("userName", "cbadmin");
            attrs.put("ownerProcessTypeID", uniqueId);
            attrs.put("ownerPublicKey", uniqueId);
            attrs.put("issuerProcessTypeID", "TS");
            attrs.put("issuerPublicKey", "TS");
            JSONObject t = new JSONObject();
            t.put("processid", k.get("processid"));
            t.put("uniqueid", uniqueId);
            t.put("token", rsa.createToken(attrs).toString());
            tokens.add(t);
        }
        JSONObject r = new JSONObject();
        r.put("tokens", tokens);
        return r;
    }

    /**
     * A deployment's secret token, inlet token (for the posted secret token, asked by the
     * deployment's agent), agent token and public key, answered by the trust service (002's
     * AbstractTrustService) with the caller the current subject where it checks access (R on the
     * deployment's collection.json: the storehouse's Authorizer decides): the user (its uuid and
     * user name), else the header's agent token (named by its deployment). Not under the lock of
     * route: the trust service's user and group lookups come back to this token service.
     */
    private Object trusted(HttpExchange x, String deployment, String op, Map<String, String> query, JSONObject body) throws Exception {
        JSONObject caller = caller(x);
        RSAToken agent = agentToken(x);
        Subject subject = null;
        if (caller != null) {
            subject = SecurityUtils.createSubjectfromRSAToken(new RSAToken(userToken(caller)));
            subject.getPrincipals().add(new MaestroUserPrincipal((String) caller.get("userid")));
        } else if (agent != null) {
            subject = SecurityUtils.createSubjectfromRSAToken(agent);
        }
        String uuid = caller == null ? null : (String) caller.get("uuid");
        SecurityContextHelper.setCurrentSubject(subject);
        try {
            if ("secrettoken".equals(op)) {
                return uuid == null ? Integer.valueOf(401) : trust.getSecretToken(deployment, uuid);
            } else if ("agentToken".equals(op)) {
                return trust.getAgentToken(deployment, query.get("expirationTime"), uuid, query.get("owner"), query.get("constructheader"));
            } else if ("publickey".equals(op)) {
                return trust.getAgentPublicKey(deployment, query.get("owner"));
            }
            return trust.requestSecurityToken(deployment, body, agent == null ? null : agent.getDeploymentID());
        } catch (AccessControlException e) {
            return 403; // the caller has no R access to the deployment
        } finally {
            SecurityContextHelper.removeCurrentSubject();
        }
    }

    /** The tokens of the X-IWD-Authorization header (none without one). */
    private static List<?> headerTokens(HttpExchange x) throws IOException {
        String header = x.getRequestHeaders().getFirst("X-IWD-Authorization");
        if (header == null) return new ArrayList<Object>();
        return (List<?>) ((JSONObject) ((JSONObject) JSON.parse(header)).get("userdata")).get("tokens");
    }

    /** The agent token of the X-IWD-Authorization header, or null. */
    private static RSAToken agentToken(HttpExchange x) throws Exception {
        for (Object t : headerTokens(x)) {
            RSAToken token = new RSAToken((String) t);
            if ("agent".equals(token.getType())) return token;
        }
        return null;
    }

    /** The caller named by Basic authentication, or by the userID of its X-IWD-Authorization tokens. */
    private JSONObject caller(HttpExchange x) throws IOException {
        String basic = x.getRequestHeaders().getFirst("Authorization");
        if (basic != null && basic.startsWith("Basic ")) {
            String[] up = new String(Base64.decodeBase64(basic.substring(6).getBytes())).split(":", 2);
            return up.length == 2 ? signIn(up[0], up[1]) : null;
        }
        for (Object t : headerTokens(x)) {
            JSONObject token = JSONObject.parse(new String(Base64.decodeBase64(((String) t).getBytes()), "UTF-8"));
            JSONObject u = user((String) JSONObject.parse((String) token.get("attributes")).get("userID"));
            if (u != null) return u;
        }
        return null;
    }

    private String userToken(JSONObject u) throws Exception {
        JSONObject attrs = new JSONObject();
        attrs.put("privateKey", keys.getProperty("TS_PRIVATE_KEY"));
        attrs.put("type", "user");
        attrs.put("AT", String.valueOf(System.currentTimeMillis()));
        attrs.put("expirationTime", Long.valueOf(86400000));
        attrs.put("userID", u.get("uuid"));
        attrs.put("userName", u.get("userid"));
        attrs.put("issuerProcessTypeID", "TS");
        attrs.put("issuerPublicKey", "TS");
        attrs.put("ownerProcessTypeID", u.get("uuid"));
        attrs.put("ownerPublicKey", u.get("uuid"));
        JSONObject roles = new JSONObject();
        roles.put("roles", u.get("roles"));
        roles.put("groups", u.get("groups"));
        attrs.put("authorizationAttributes", roles);
        return rsa.createToken(attrs).toString();
    }

    private static JSONObject info(JSONObject u) {
        JSONObject r = new JSONObject();
        for (String k : new String[] { "uuid", "userid", "type", "roles", "groups", "email", "fullname" }) {
            if (u.get(k) != null) r.put(k, u.get(k));
        }
        return r;
    }

    private JSONObject byUserid(String userid) throws IOException {
        for (JSONObject u : all(USERS, "userdata.json")) {
            if (u.get("userid").equals(userid)) return u;
        }
        return null;
    }

    private JSONObject byGroupName(String name) throws IOException {
        for (JSONObject g : all(GROUPS, "groupdata.json")) {
            if (g.get("name").equals(name)) return g;
        }
        return null;
    }

    private static void reply(HttpExchange x, int status, Object body) throws IOException {
        if (body instanceof JSONArtifact) {
            StorehouseHttpServer.send(x, status, (JSONArtifact) body);
            return;
        }
        byte[] data = body == null ? new byte[0] : body.toString().getBytes("UTF-8");
        if (body != null) x.getResponseHeaders().set("Content-Type", "text/plain");
        x.sendResponseHeaders(status, "HEAD".equals(x.getRequestMethod()) || data.length == 0 ? -1 : data.length);
        OutputStream out = x.getResponseBody();
        out.write(data);
    }

    /** Reads the token service keys; with sts.admin.password set, user "cbadmin" (all roles) is added if missing. */
    public static TokenServiceHandler create(File keysFile, StorageServer store) throws Exception {
        Properties keys = new Properties();
        InputStream in = new FileInputStream(keysFile);
        try {
            keys.load(in);
        } finally {
            in.close();
        }
        TokenServiceHandler sts = new TokenServiceHandler(keys, store);
        String admin = System.getProperty("sts.admin.password");
        if (admin != null && sts.byUserid("cbadmin") == null) {
            List<String> roles = new ArrayList<String>();
            for (int r = 1; r <= 12; r++) roles.add(String.valueOf(r));
            sts.addUser("cbadmin", admin, null, roles);
        }
        return sts;
    }

    /** Runs the storehouse stand-in with the token service under /sts/: <data dir> <port> <keysNtokens file> [<deployment service port>]. */
    public static void main(String[] args) throws Exception {
        StorageServer store = new StorageServer(new File(args[0]));
        StorehouseHttpServer server = new StorehouseHttpServer(store);
        server.logTo(new File(store.getRoot().getAbsoluteFile().getParentFile(), "logs"));
        int port = server.start(Integer.parseInt(args[1]));
        server.addContext(CONTEXT, create(new File(args[2]), store));
        System.out.println("storehouse and token service on http://127.0.0.1:" + port + " (/storehouse/, /sts/)");
        if (args.length > 3) {
            int dport = new DeploymentServiceServer(store, "http://127.0.0.1:" + port + "/storehouse/").start(Integer.parseInt(args[3]));
            System.out.println("deployment service on http://127.0.0.1:" + dport + DeploymentServiceServer.CONTEXT + "<deployment id>");
        }
    }
}
