/*
 * Serves agent log files over REST and answers 503 while no agent instance exists. Every endpoint
 * turns its filter or path into a file list. select walks the per-actor directories under the logs
 * directory, keeps those whose names pass the vm and role filters, recurses through each (or its
 * dir subfolder), and keeps files whose names match the glob. The list is then answered as JSON
 * names or as a zip, or one file is cut to at most MAX_CHUNK bytes from an offset.
 */
package com.ibm.maestro.agent.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.maestro.agent.AgentImpl;
import com.ibm.maestro.agent.i18n.AgentMessageConstants;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * The agent's log files, as the console asks for them. The logs directory holds one directory per
 * actor: the node's is named after the server, a role's after the server and the role
 * ("server.role"). Files are selected with a {@link FilterSet} and the text is cut from an offset
 * with {@link StreamToString}; the "Log-Length" header gives the number of bytes returned, so the
 * next read starts at offset + Log-Length.
 * <ul>
 * <li>GET /log/deployments/{d}/servers/{server}/roles/{role}[/{offset}]: the role's newest log.</li>
 * <li>GET /log/files[?filter=vm:a,role:b,dir:c,file:*.log]: the matching files, a JSON array of
 * paths relative to the logs directory.</li>
 * <li>GET /log/files/{path}[?offset=n]: that file (a directory answers its files' list).</li>
 * <li>GET /log/archive[?filter=...]: the matching files in one zip archive, named by their paths.</li>
 * </ul>
 * Nothing found gives 404 with CAN_NOT_FIND_LOG_FILE.
 */
@Path("/log")
public class SimpleLog {

    private static final String CLASS_NAME = SimpleLog.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.agent.i18n.agentmessages");

    /** The most bytes one request returns. */
    static final long MAX_CHUNK = 1024L * 1024L;

    @GET
    @Path("/deployments/{deployment}/servers/{server}/roles/{role}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getRoleLog(@PathParam("server") String server, @PathParam("role") String role) {
        // Without an offset, the newest log is read from its start.
        return getRoleLog(server, role, 0L);
    }

    @GET
    @Path("/deployments/{deployment}/servers/{server}/roles/{role}/{offset: [0-9]+}")
    @Produces(MediaType.TEXT_PLAIN)
    public Response getRoleLog(@PathParam("server") String server, @PathParam("role") String role, @PathParam("offset") long offset) {
        if (AgentImpl.instance() == null) {
            return RESTResources.create503Response();
        }
        // With server s and role r, an actor directory such as s.r is kept: its name must equal s
        // or start with "s.", and must also equal r or end with ".r".
        FilterSet filter = new FilterSet("vm:" + server + ",role:" + role);
        File newest = null;
        // The newest file is picked by modification time across every matching file in the role's
        // tree; on a tie, the first one listed stays.
        for (File f : select(filter)) {
            if (newest == null || f.lastModified() > newest.lastModified())
                newest = f;
        }
        return newest == null ? notFound(filter.toString()) : cut(newest, offset);
    }

    @GET
    @Path("/files")
    @Produces(MediaType.APPLICATION_JSON)
    public Response listFiles(@QueryParam("filter") String filter) {
        if (AgentImpl.instance() == null) {
            return RESTResources.create503Response();
        }
        FilterSet filterSet = new FilterSet(filter);
        return list(select(filterSet), filterSet.toString());
    }

    @GET
    @Path("/files/{path: .+}")
    public Response getFile(@PathParam("path") String path, @QueryParam("offset") long offset) {
        if (AgentImpl.instance() == null) {
            return RESTResources.create503Response();
        }
        File logs = AgentImpl.instance().getLogsDirectory();
        File file = new File(logs, path);
        // Names that could leave the logs directory are not served.
        if (path.contains("..") || !file.exists()) {
            return notFound(path);
        }
        // A directory answers the recursive list of files under it, each named relative to the
        // logs directory rather than to path.
        if (file.isDirectory()) {
            List<File> files = new ArrayList<File>();
            collect(file, files);
            return list(files, path);
        }
        return cut(file, offset);
    }

    @GET
    @Path("/archive")
    public Response getArchive(@QueryParam("filter") String filter) {
        if (AgentImpl.instance() == null) {
            return RESTResources.create503Response();
        }
        FilterSet filterSet = new FilterSet(filter);
        // The files are selected before the response is built, so an empty selection can still
        // answer 404; once streaming begins the status is fixed at 200.
        final List<File> files = select(filterSet);
        if (files.isEmpty()) {
            return notFound(filterSet.toString());
        }
        // The zip is written while the response streams, with one entry per file named by its
        // relative path. finish completes the archive without closing out, which stays with the
        // container.
        StreamingOutput zip = new StreamingOutput() {
            public void write(OutputStream out) throws IOException {
                ZipOutputStream zip = new ZipOutputStream(out);
                for (File f : files) {
                    zip.putNextEntry(new ZipEntry(name(f)));
                    Files.copy(f.toPath(), zip);
                    zip.closeEntry();
                }
                zip.finish();
            }
        };
        return Response.ok(zip, "application/zip").cacheControl(RESTResources.NO_CACHE).build();
    }

    private Response list(List<File> files, String what) {
        if (files.isEmpty()) {
            return notFound(what);
        }
        JSONArray names = new JSONArray();
        for (File f : files) {
            names.add(name(f));
        }
        return Response.ok(names, MediaType.APPLICATION_JSON).cacheControl(RESTResources.NO_CACHE).build();
    }

    /** The file's path relative to the logs directory. */
    private static String name(File f) {
        String root = AgentImpl.instance().getLogsDirectory().getAbsolutePath();
        // Removes the logs directory's absolute path and the separator after it, and uses '/' on
        // every platform: with logs at /a/logs, /a/logs/s.r/x.log gives s.r/x.log. The file has to
        // lie under the logs directory for the cut to be right.
        return f.getAbsolutePath().substring(root.length() + 1).replace(File.separatorChar, '/');
    }

    private Response cut(File file, long offset) {
        // The window runs from offset to offset + MAX_CHUNK, clipped to the file length. An offset
        // past the end is pulled back to the end, so the range is empty. For a 3 MiB file at
        // offset 0, end is 1 MiB, and the next read starts at 1 MiB.
        long end = Math.min(file.length(), offset + MAX_CHUNK);
        if (offset > end) {
            offset = end;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            StreamToString sts = new StreamToString(in, offset, end);
            String text = sts.extract();
            // Log-Length is taken from the positions StreamToString actually reached, not from the
            // requested range, so the client's next offset follows the bytes it actually got.
            return Response.ok(text, MediaType.TEXT_PLAIN).header("Log-Length", Long.toString(sts.actualEnd() - sts.actualStart()))
                    .cacheControl(RESTResources.NO_CACHE).build();
        } catch (IOException e) {
            FFDCFilter.processException(e, CLASS_NAME, "135", this, new Object[] { file, offset });
            return Response.status(500).entity(e.getMessage()).build();
        } finally {
            // Runs on success and on failure; close skips the null left when opening the file
            // threw.
            close(in);
        }
    }

    /** The log files under the logs directory that pass the filter. */
    List<File> select(FilterSet filter) {
        List<File> result = new ArrayList<File>();
        File[] actors = AgentImpl.instance().getLogsDirectory().listFiles();
        if (actors == null) {
            return result;
        }
        // An empty vm or role filter lets every actor directory through on that test.
        String vm = filter.vmFilter(), role = filter.roleFilter();
        Pattern file = glob(filter.fileFilter());
        for (File actor : actors) {
            String name = actor.getName();
            if (!actor.isDirectory()
                    || (vm.length() > 0 && !name.equals(vm) && !name.startsWith(vm + "."))
                    || (role.length() > 0 && !name.equals(role) && !name.endsWith("." + role))) {
                continue;
            }
            List<File> files = new ArrayList<File>();
            // With a dir filter, only that subdirectory of each actor is walked; if it is missing,
            // collect adds nothing.
            collect(filter.dirFilter().length() > 0 ? new File(actor, filter.dirFilter()) : actor, files);
            for (File f : files) {
                // The glob must match the whole file name, not its path: *.log passes x.log but
                // not x.log.1. A null pattern passes every file.
                if (file == null || file.matcher(f.getName()).matches()) {
                    result.add(f);
                }
            }
        }
        return result;
    }

    private static void collect(File dir, List<File> files) {
        // listFiles returns null for a missing or unreadable directory, and in that case nothing
        // is added instead of failing.
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    /** A file pattern with * and ? wildcards, or null for none. */
    private static Pattern glob(String pattern) {
        // Every other character is quoted, so a dot matches only a dot: "a?.log" matches "ab.log"
        // but not "abXlog".
        if (pattern.length() == 0) {
            return null;
        }
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString());
    }

    private Response notFound(String what) {
        // Fills the agent bundle's CAN_NOT_FIND_LOG_FILE pattern with the path or filter text,
        // logs it at FINE and returns it as JSON with 404.
        String msg = MessageFormat.format(logger.getResourceBundle().getString(AgentMessageConstants.CAN_NOT_FIND_LOG_FILE), what);
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "notFound", msg);
        }
        return Response.status(404).entity(RESTResources.toJSON(msg)).type(MediaType.APPLICATION_JSON).build();
    }

    private static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                FFDCFilter.processException(e, CLASS_NAME, "206", null);
            }
        }
    }
}
