/*
 * Stores, reads, lists and reconciles application artifacts in a storehouse, reaching each one by
 * a URL built from the application's storehouse URL. Persistent artifacts live under
 * "<storehouse>/artifacts/<name>" and temporary ones under "<storehouse>/temp/<encoded remote
 * user>/artifacts/<name>", where the user is read from the request's global context on every call.
 * Uploads encode the file name, write the stream and then register the resource in a relative
 * collection. handleArtifacts reconciles storage with a model: it gathers the model's file
 * attribute values as absolute URLs, deletes persistent resources the model no longer names, then
 * clones named temp artifacts into the persistent folder.
 */
package com.ibm.maestro.util.wrapper;

import com.ibm.maestro.appmodel.model.FileAttributeHandler;
import com.ibm.maestro.appmodel.model.ModelHelper;
import com.ibm.maestro.util.wrapper.exception.MaestroExceptionHandler;
import com.ibm.maestro.util.FileUtil;
import com.ibm.maestro.util.InletEncoder;
import com.ibm.maestro.util.ListUtil;
import com.ibm.maestro.util.MapUtil;
import com.ibm.maestro.util.MessageFormatter;
import com.ibm.maestro.util.wrapper.exception.InletClientException;
import com.ibm.maestro.util.wrapper.exception.MaestroException;
import com.ibm.maestro.util.wrapper.exception.MaestroResourceNotFoundException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Has no instance state: every method is static, and each storehouse path is rebuilt through
 * AppModelManager.getStorehouseURL on each call.
 */
public class ArtifactManager {
    /**
     * Relative collection for persistent artifacts; handleTempArtifacts passes the same ".."
     * literal when it promotes a temp artifact.
     */
    public static final String COLLECTION_PATH_OF_ARTIFACT = "..";

    /**
     * Temp artifacts sit two segments deeper than persistent ones (temp and the encoded user come
     * before artifacts), which matches the two extra ".." steps here.
     */
    public static final String COLLECTION_PATH_OF_TEMP_ARTIFACT = "../../..";

    /**
     * Separator that getUniqueFileName puts between the requested name and a millisecond
     * timestamp.
     */
    private final static String ARTIFACT_VER = "._VER";

    private static final String CLASS_NAME = ArtifactManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.util.i18n.messages.appmessages");
    private static final MessageFormatter msgFormatter = new MessageFormatter("com.ibm.maestro.util.i18n.messages.appmessages");

    /**
     * Encodes the name once and uses that encoded form for both the storage path and the
     * collection entry, so later lookups must go through the same encoding (isExist) or already
     * hold it (isEncodedFileExist).
     */
    private static boolean update(String appId, String fileName, InputStream artifact, boolean isTemp)
            throws URISyntaxException {
        String METHOD = "update";
        String encodeName = InletEncoder.encodePath(fileName);
        String uploadPath = isTemp ? generateTempPath(appId, encodeName) : generatePath(appId, encodeName);

        boolean result = StorehouseManager.update(uploadPath, artifact, "application/octet-stream");

        // A failed write throws instead of returning, so a caller that gets a return value always
        // gets true, and nothing is added to a collection for a failed upload.
        if (result == false) {
            throw new InletClientException(msgFormatter.getMessage("Artifact.uploadFailed"));
        }

        // add the artifact to proper collection
        String collection = isTemp ? COLLECTION_PATH_OF_TEMP_ARTIFACT
                : COLLECTION_PATH_OF_ARTIFACT;
        // Runs only after a successful write; the collection matches the folder tree the path was
        // built in.
        StorehouseManager.addToCollection(uploadPath, collection);

        return result;
    }

    /**
     * upload artifact to persistent directory
     * 
     * @param appId
     * @param fileName
     * @param artifact
     * @return if it successes
     * @throws MaestroResourceNotFoundException
     * @throws URISyntaxException
     */
    public static boolean uploadArtifact(String appId, String fileName, InputStream artifact)
            throws MaestroResourceNotFoundException, URISyntaxException {
        return update(appId, fileName, artifact, false);
    }

    /**
     * upload the artifact to temporary directory
     * 
     * @param appId
     * @param fileName
     * @param artifact
     * @return
     * @throws MaestroResourceNotFoundException
     * @throws URISyntaxException
     */
    public static boolean uploadArtifactToTemp(String appId, String fileName, InputStream artifact)
            throws MaestroResourceNotFoundException, URISyntaxException {
        return update(appId, fileName, artifact, true);
    }

    /**
     * Always reads from the persistent folder; there is no read path for temp artifacts here. The
     * name is encoded the same way as on upload.
     */
    public static void get(String appId, String fileName, OutputStream os) throws URISyntaxException,
            IOException {
        String encodeName = InletEncoder.encodePath(fileName);
        StorehouseManager.writeTo(generatePath(appId, encodeName), os);
    }

    /**
     * Get the details(metadata) of artifact.
     * 
     * @param appId
     * @param fileName
     * @return map
     * @throws URISyntaxException
     */
    public static Map<String, Object> getDetails(String appId, String fileName)
            throws URISyntaxException {
        String encodeName = InletEncoder.encodePath(fileName);
        return StorehouseManager.getMetadata(generatePath(appId, encodeName));
    }

    /**
     * download the artifact from source url to target directory
     * 
     * @param artifactURL
     * @param baseDownloadDir
     * @throws MaestroResourceNotFoundException
     * @throws IOException
     */
    public static boolean downloadArtifact(String artifactURL, File baseDownloadDir)
            throws MaestroResourceNotFoundException, IOException {
        String METHOD = "downloadArtifact";

        // A null or blank URL is the only case that returns false.
        if (artifactURL == null || "".equals(artifactURL.trim())) {
            return false;
        }

        if (!baseDownloadDir.exists()) {
            FileUtil.mkdirs(baseDownloadDir);
        }

        // The file name is the last URL segment, decoded as UTF-8; for example
        // ".../artifacts/my%20file.zip" gives "my file.zip".
        String fileName = artifactURL.substring(artifactURL.lastIndexOf("/") + 1);
        fileName = URLDecoder.decode(fileName, "UTF-8");
        File file = new File(baseDownloadDir, fileName);
        // A separator is appended before the prefix test so that a sibling folder sharing the
        // prefix, such as "/dl-old" against "/dl", does not pass; a decoded name such as "../x"
        // resolves outside and is rejected.
        String basePath = baseDownloadDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Artifact file name resolves outside of the download directory: " + fileName);
        }

        // If the resource does not exist nothing is written. A MaestroException is logged at INFO
        // and not rethrown, so in both cases control still reaches the success log and the return
        // of true.
        try {
            if (StorehouseManager.isExist(artifactURL)) {
                StorehouseManager.writeTo(artifactURL, file);
            }
        } catch (MaestroException ex) {
            Object[] params = { artifactURL, ex.getMessage() };
            LogHelper.log(
                    logger,
                    Level.INFO,
                    CLASS_NAME,
                    METHOD,
                    "Artifact.downloadFailed",
                    params);
        }

        Object[] params = { fileName, artifactURL };
        LogHelper.log(
                logger,
                Level.INFO,
                CLASS_NAME,
                METHOD,
                "Artifact.download",
                params);
        return true;
    }

    /**
     * Delete the artifact.
     * 
     * @param appId
     * @param fileName
     * @return boolean
     * @throws URISyntaxException
     */
    public static boolean delete(String appId, String fileName) throws URISyntaxException {
        String encodeName = InletEncoder.encodePath(fileName);
        return StorehouseManager.delete(generatePath(appId, encodeName));
    }

    /**
     * Lists the real contents of the persistent artifact folder rather than what the model names,
     * returning each resource's metadata map with an added "name" entry.
     */
    public static List<Map<String, Object>> getActualList(String appId, Map<String, String> query) {
        String METHOD = "getActualList";

        String appUrl = AppModelManager.getStorehouseURL(appId);
        List<Map<String, Object>> artifacts = new ArrayList<Map<String, Object>>();

        List<String> artifactUrls = null;
        try {
            // A missing artifact folder yields an empty list instead of an error.
            artifactUrls = StorehouseManager.getAllResources(appUrl + "/artifacts" + "/");
        } catch (MaestroResourceNotFoundException e) {
            return artifacts;
        }

        // The count value is taken from the query before the loop and applied only after every
        // entry has been gathered.
        String countStr = MapUtil.clearKey(query, "count");

        for (String url : artifactUrls) {
            try {
                String name = url.substring(url.lastIndexOf("/") + 1);
                // bindings.json shares the folder but is left out of the listing, as in
                // handleCurrentArtifacts.
                if ("bindings.json".equals(name)) {
                    continue;
                }

                Map<String, Object> metadatas = StorehouseManager.getMetadata(url);
                // The name is the last URL segment as stored, so it stays in its encoded form; the
                // metadata map returned by the storehouse is changed in place.
                metadatas.put("name", name);

                artifacts.add(metadatas);
            } catch (Exception e) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, METHOD, "Application.listInvalidArtifact", new Object[] {
                        appId, e.getMessage() });
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD, MaestroExceptionHandler.getStackTraceString(e));
            }
        }

        // Trimming happens after bindings.json and failed entries are dropped, so the count
        // applies to the filtered list.
        artifacts = ListUtil.getSubList(artifacts, countStr);

        return artifacts;
    }
    
    /**
     * Get artifacts in appModel.
     * 
     * @param appId
     */
    public static List<String> getList(String appId) {
        Map<String, Object> appModel = AppModelManager.getAppModel(appId);

        return getList(appModel);
    }

    /**
     * Get artifacts in appModel.
     * 
     * @param appModel
     */
    private static List<String> getList(Map<String, Object> appModel) {

        final List<String> artifacts = new ArrayList<String>();
        // The handler is called for each file attribute found in the model; the list is final
        // because the anonymous handler adds to it.
        ModelHelper.instance.scanFileAttributes(appModel, new FileAttributeHandler() {
            @Override
            public void handle(String id, String attributeID, Map<String, Object> attributes) {
                // Values are cast to String and trimmed, so each file attribute is expected to
                // hold a non-null string.
                String artifact = (String) attributes.get(attributeID);
                // skip blank values
                if (artifact.trim().length() != 0) {
                    artifacts.add(artifact);
                }

            }
        });

        return artifacts;
    }

    /**
     * return the absolute path of artifacts according to GET app model artifacts
     * 
     * @param appId
     * @return
     * @throws UnsupportedEncodingException
     */
    public static List<String> getModelArtifacts(String appId) throws UnsupportedEncodingException {
        List<String> artifacts = getList(appId);
        return generateArtifactURL(appId, artifacts);
    }

    /**
     * return the absolute path of artifacts
     * 
     * @param appId
     * @param appModel
     * @return
     * @throws UnsupportedEncodingException
     */
    public static List<String> getModelArtifacts(String appId, Map<String, Object> appModel)
            throws UnsupportedEncodingException {
        List<String> artifacts = getList(appModel);
        return generateArtifactURL(appId, artifacts);
    }

    private static List<String> generateArtifactURL(String appId, List<String> artifacts)
            throws UnsupportedEncodingException {
        List<String> artifactsPath = new ArrayList<String>();
        for (String artifact : artifacts) {
            if (!artifact.startsWith("http://") && !artifact.startsWith("https://")) {
                String fileName = artifact.substring("/artifacts".length());
                // NOTE: there is no need to encode the fileName here.
                artifact = AppModelManager.getStorehouseURL(appId) + "/artifacts" + "/" + fileName;
            }

            artifactsPath.add(artifact);
        }

        return artifactsPath;
    }

    /**
     * clean the invalid artifacts and re-add the temp artifacts to persistent directory according to the application
     * model attributes.
     * 
     * @param appId
     * @param appModel
     * @return
     * @throws UnsupportedEncodingException
     */
    public static boolean handleArtifacts(String appId, Map<String, Object> appModel)
            throws UnsupportedEncodingException {
        // Cleanup of unreferenced persistent artifacts runs before temp artifacts are promoted,
        // and both steps use the same URL list from the model.
        String storehouseURL = AppModelManager.getStorehouseURL(appId);

        final List<String> artifacts = getModelArtifacts(appId, appModel);

        handleCurrentArtifacts(artifacts, storehouseURL);

        // handleTempArtifacts either returns true or throws, so this method returns true whenever
        // it returns.
        return handleTempArtifacts(artifacts, storehouseURL);
    }

    public static boolean isExist(String appId, String fileName) throws URISyntaxException {
        String encodeName = InletEncoder.encodePath(fileName);

        String path = generatePath(appId, encodeName);
        return StorehouseManager.isExist(path);
    }

    /**
     * Takes an already encoded name, unlike isExist, which encodes first; isUrlExist uses this
     * form because URL segments are already encoded.
     */
    public static boolean isEncodedFileExist(String appId, String encodeName)
            throws URISyntaxException {
        String path = generatePath(appId, encodeName);

        return StorehouseManager.isExist(path);
    }

    public static boolean isReferenceUrl(String url) {
        // Any ".." anywhere counts, including inside a file name such as "a..b".
        return url.indexOf("..") != -1;
    }

    /**
     * generate the path of persistent or temporary artifact from a relative url. A reference url (containing "..")
     * takes the application id from its second part and the file name from its fourth part; otherwise the second part
     * is the file name of the given application.
     * 
     * @param appId
     * @param url
     * @param isTemp
     * @return
     */
    public static String generatePathFromUrl(String appId, String url, boolean isTemp) {
        // Does not validate; call isValidUrl first, since a URL with too few parts makes the index
        // access throw. For example "../A/B/C" gives application A and name C, while "X/Y" gives
        // name Y under the given application; the segment is used as is, without encoding.
        String[] urlParts = url.split("/");

        if (isReferenceUrl(url)) {
            return isTemp ? generateTempPath(urlParts[1], urlParts[3])
                    : generatePath(urlParts[1], urlParts[3]);
        } else {
            return isTemp ? generateTempPath(appId, urlParts[1])
                    : generatePath(appId, urlParts[1]);
        }
    }

    public static boolean isValidUrl(String url) {
        if (url == null) {
            return false;
        }

        // String.split drops trailing empty strings but keeps a leading one, so "/x" gives ["",
        // "x"] and counts as a valid two-part URL, as does "x/y/".
        String[] urlParts = url.split("/");

        if (isReferenceUrl(url)) {
            return urlParts.length == 4;
        } else {
            return urlParts.length == 2;
        }
    }

    public static boolean isUrlExist(String appId, String url)
            throws URISyntaxException {
        if (!isValidUrl(url)) {
            return false;
        }

        String[] urlParts = url.split("/");

        // Parts are picked exactly as in generatePathFromUrl, and the length check above
        // guarantees the indexes exist.
        if (isReferenceUrl(url)) {
            return isEncodedFileExist(urlParts[1], urlParts[3]);
        } else {
            return isEncodedFileExist(appId, urlParts[1]);
        }
    }

    public static String getUniqueFileName(String appId, String fileName)
            throws URISyntaxException {
        String newFileName = fileName;

        // Each retry rebuilds from the original name, so suffixes never pile up: "a.zip" becomes
        // "a.zip._VER<millis>" and a clash only moves to a later timestamp.
        while (ArtifactManager.isExist(appId, newFileName)) {
            newFileName = fileName + ARTIFACT_VER + System.currentTimeMillis();
        }

        return newFileName;
    }


    // PRIVATE FUNCTIONS

    private static void handleCurrentArtifacts(List<String> artifacts, String storehouseURL) {
        String METHOD = "handleCurrentArtifacts";

        // Must match the prefix that generateArtifactURL gives model URLs, or every resource would
        // look unreferenced and be deleted.
        String artifactPath = storehouseURL + "/artifacts" + "/";

        List<String> currentArtifacts = null;
        try {
            currentArtifacts = StorehouseManager
                    .getAllResources(artifactPath);
        } catch (MaestroResourceNotFoundException e) {
            // No persistent folder means there is nothing to clean.
            return;
        }

        for (String current : currentArtifacts) {
            // bindings.json lives in the same folder but is not an artifact of the model.
            if ("bindings.json".equals(current.substring(current.lastIndexOf("/") + 1))) {
                continue;
            }
            // Membership is exact string equality against the model URLs; a resource is kept only
            // if the model names it in the same form.
            if (!artifacts.contains(current)) {
                LogHelper.log(
                        logger,
                        Level.WARNING,
                        CLASS_NAME,
                        METHOD,
                        "Artifact.invalidArtifact",
                        current);
                // Delete failures, whether a false result or an exception, are logged so the loop
                // goes on to the remaining resources.
                try {
                    boolean result = StorehouseManager.delete(current);
                    if (result == false) {
                        LogHelper.log(
                                logger,
                                Level.WARNING,
                                CLASS_NAME,
                                METHOD,
                                "Artifact.deleteFailed",
                                current);
                    }
                } catch (Exception ex) {
                    LogHelper.log(
                            logger,
                            Level.WARNING,
                            CLASS_NAME,
                            METHOD,
                            "Artifact.deleteFailed",
                            current,
                            ex);
                }
            }
        }

    }

    /**
     * Promotes the current user's temp artifacts that the model references. Unreferenced temp
     * entries are only logged and left in place, and cloned entries are not removed from temp.
     */
    private static boolean handleTempArtifacts(List<String> artifacts, String storehouseURL) {
        String METHOD = "handleTempArtifacts";

        String artifactPath = storehouseURL + "/artifacts" + "/";

        try {
            String tempPath = storehouseURL + "/temp" + "/"
                    + InletEncoder.encodePath(getCurrentUser()) + "/artifacts"
                    + "/";

            List<String> tempArtifacts = null;
            try {
                // A user with no temp folder has nothing to promote, which counts as success.
                tempArtifacts = StorehouseManager.getAllResources(tempPath);
            } catch (MaestroResourceNotFoundException e) {
                return true;
            }

            for (String temp : tempArtifacts) {
                // Maps a temp URL to its persistent counterpart, for example
                // "<S>/temp/u/artifacts/f" to "<S>/artifacts/f". Quoting makes regex characters in
                // the URL, such as "." or "?", match literally and keeps "$" in the replacement
                // from being read as a group reference.
                String savePath = temp.replaceFirst(Pattern.quote(tempPath), Matcher.quoteReplacement(artifactPath));
                if (artifacts.contains(savePath)) {
                    try {
                        boolean result = StorehouseManager.clone(temp, savePath);

                        if (result == false) {
                            Object[] params = { temp, savePath };
                            LogHelper.log(
                                    logger,
                                    Level.WARNING,
                                    CLASS_NAME,
                                    METHOD,
                                    "Artifact.cloneFailed",
                                    params);
                        } else {
                            // Registration happens only after a successful clone, using the same
                            // relative collection as a persistent upload.
                            StorehouseManager.addToCollection(savePath, "..");
                        }

                    } catch (Exception ex) {
                        Object[] params = { temp, savePath };
                        LogHelper.log(
                                logger,
                                Level.WARNING,
                                CLASS_NAME,
                                METHOD,
                                "Artifact.cloneFailed",
                                params,
                                ex);
                    }

                } else {
                    LogHelper.log(
                            logger,
                            Level.WARNING,
                            CLASS_NAME,
                            METHOD,
                            "Artifact.invalidTempArtifact",
                            temp);
                }

            }
        } catch (URISyntaxException ex) {
            // The only checked failure here comes from encoding the user name, and it is rethrown
            // unchecked so the boolean signature stays free of checked exceptions.
            throw new RuntimeException(ex);
        }

        return true;
    }

    /**
     * Returns the current user's temp folder with a trailing slash, the same prefix that
     * handleTempArtifacts builds.
     */
    public static String generateTempPath(String appId) {
        String storehouseURL = AppModelManager.getStorehouseURL(appId);
        
        try {
            return storehouseURL + "/temp"
                    + "/"
                    + InletEncoder.encodePath(getCurrentUser()) + "/artifacts" + "/";
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The name is appended without encoding; update passes a name that is already encoded.
     */
    public static String generateTempPath(String appId, String name) {
        String storehouseURL = AppModelManager.getStorehouseURL(appId);

        try {
            return storehouseURL + "/temp"
                    + "/"
                    + InletEncoder.encodePath(getCurrentUser()) + "/artifacts" + "/" + name;
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Persistent counterpart of generateTempPath; it is not user specific, so it needs no encoding
     * step and throws nothing.
     */
    public static String generatePath(String appId, String name) {
        String storehouseURL = AppModelManager.getStorehouseURL(appId);

        return storehouseURL + "/artifacts"
                + "/" + name;
    }

    /**
     * Reads the remote user of the current request from the global context; every temp path
     * depends on this value.
     */
    private static String getCurrentUser() {
        return (String) GlobalContext.zget("/request/subject/remoteUser");
    }
}
