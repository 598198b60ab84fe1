/*
 * Keeps the collector services bound from OSGi references, each keyed by its component.name, and
 * runs one CollectingWorker per collector registration. init binds the services, registers the
 * default collectors read from a bundled JSON resource, and then turns on the agent's file
 * listener, which feeds in further registrations. shutdown undoes these steps in reverse order.
 * Registrations are JSONObjects used as map keys. Each lookup first tries a direct map get and
 * then falls back to JSONUtil.compareJSON, so a registration whose content matches one already
 * held counts as the same registration.
 */
package com.ibm.maestro.monitor.collector;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.maestro.monitor.ICollectorService;
import com.ibm.maestro.monitor.core.MonitorAgent;
import com.ibm.maestro.monitor.util.JSONUtil;
import com.ibm.ws.ffdc.FFDCFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * CollectorManager, manage the collector service:
 * <li> start/stop collector
 * <li> add/remove collector
 */
public class CollectorManager implements ICollectorRegistrar {

    private static final String CLASS_NAME = CollectorManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.maestro.monitor.i18n.CWZMOMessages");

    /**
     * Maps a service name to its service. register looks up the registration's "collector" value
     * here, so only services bound in init can be started.
     */
    private ConcurrentHashMap<String, ICollectorService> collectorServices = new ConcurrentHashMap<String, ICollectorService>();
    /**
     * Holds only registrations whose worker returned true from init. The key is the JSONObject
     * passed to register.
     */
    private ConcurrentHashMap<JSONObject, CollectingWorker> collectingWorkers = new ConcurrentHashMap<JSONObject, CollectingWorker>();
    /**
     * References whose services were obtained and kept, released in unbindCollectorServices().
     */
    private final List<ServiceReference> boundServiceRefs = new ArrayList<ServiceReference>();
    /**
     * Set in bindCollectorServices and used in unbindCollectorServices to release the held
     * references. boundServiceRefs is filled only after this field is set.
     */
    private ComponentContext componentContext;

    /**
     * Default constructor
     */
    public CollectorManager() {
    }

    /**
     * The order matters. register logs an error and starts nothing when a collector name has no
     * bound service, so services must be bound before the defaults start. The listener is enabled
     * last, after the defaults are running.
     */
    @Override
    public void init(List<ServiceReference> refs, ComponentContext context) {

        bindCollectorServices(refs, context);
        startDefaultCollector();
        enableCollectorRegister();
    }

    /**
     * The listener is disabled first so that no new registrations arrive while workers stop.
     * Services are released only after every worker is terminated.
     */
    @Override
    public void shutdown() {

        disableCollectorRegister();
        stopAllCollectors();
        unbindCollectorServices();
    }

    /**
     * A linear scan comparing content against every key. register uses it to reject duplicates.
     */
    private boolean regExist(JSONObject reg) {

        Iterator<JSONObject> iter = collectingWorkers.keySet().iterator();
        while (iter.hasNext()) {
            JSONObject existReg = iter.next();
            if (JSONUtil.compareJSON(reg, existReg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the worker for a registration, trying a map get first and then a content comparison
     * against each key. Returns null when nothing matches.
     */
    public CollectingWorker getCollectingWorker(JSONObject reg) {

        if (collectingWorkers.get(reg) != null) {
            return collectingWorkers.get(reg);

        } else {
            Iterator<JSONObject> iter = collectingWorkers.keySet().iterator();
            while (iter.hasNext()) {
                JSONObject existReg = iter.next();
                if (JSONUtil.compareJSON(reg, existReg)) {
                    return collectingWorkers.get(existReg);
                }
            }
        }
        return null;
    }

    /**
     * unregister a registration
     */
    public boolean unregister(JSONObject reg) {

        CollectingWorker worker;

        if (collectingWorkers.get(reg) != null) {
            worker = collectingWorkers.get(reg);
            worker.terminate();
            collectingWorkers.remove(reg);
            return true;

        } else {
            Iterator<JSONObject> iter = collectingWorkers.keySet().iterator();
            while (iter.hasNext()) {
                JSONObject existReg = iter.next();
                if (JSONUtil.compareJSON(reg, existReg)) {
                    worker = collectingWorkers.get(existReg);
                    worker.terminate();
                    collectingWorkers.remove(existReg);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A registration already present, judged by content, is ignored with only a FINER trace.
     * Otherwise its "collector" value selects the service to run.
     */
    @SuppressWarnings("boxing")
    @Override
    public void register(JSONObject reg) {

        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "register", reg);
        }

        if (regExist(reg)) {
            if (logger.isLoggable(Level.FINER)) {
                logger.exiting(CLASS_NAME, "register", "already exists");
            }
            return;
        }

        String collectorSrvName = (String) reg.get("collector");
        // A missing or blank "collector" value logs CWZMO0227E, and nothing is started.
        if (collectorSrvName == null || collectorSrvName.trim().isEmpty()) {
            logger.logp(Level.SEVERE, CLASS_NAME, "register", "CWZMO0227E", "collector");

        } else {
            ICollectorService collectorSrv = collectorServices.get(collectorSrvName);
            if (collectorSrv == null) {
                logger.logp(Level.SEVERE, CLASS_NAME, "register", "CWZMO0244E", collectorSrvName);
                if (logger.isLoggable(Level.FINER)) {
                    logger.exiting(CLASS_NAME, "register", "collectorSrv is null");
                }

                return;
            }

            CollectingWorker worker = new CollectingWorker(collectorSrv, reg);
            try {
                // When init returns false, the worker is neither stored nor started, and no
                // message is logged. Any exception thrown while initialising or starting is sent
                // to FFDC and logged as CWZMO0226E.
                if (worker.init()) {
                    logger.logp(Level.INFO, CLASS_NAME, "register", "CWZMO0225I", collectorSrvName);
                    this.collectingWorkers.put(reg, worker);
                    worker.start();
                }
            }
            catch (Exception e) {
                FFDCFilter.processException(e, CLASS_NAME, "160", this, new Object[] { reg });
                logger.logp(Level.SEVERE, CLASS_NAME, "register", "CWZMO0226E", collectorSrvName);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "register");
        }
    }

    /**
     * Returns the live key view of the concurrent map rather than a copy, so later register and
     * unregister calls show through it.
     */
    @Override
    public Collection<JSONObject> getWorkerRegistrations() {

        return collectingWorkers.keySet();
    }

    private void bindCollectorServices(List<ServiceReference> refs, ComponentContext context) {

        this.componentContext = context;

        for (ServiceReference ref : refs) {
            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CLASS_NAME, "bindCollectorServices", "ref = " + ref);
            }

            // Each service is obtained before its name is checked. A reference without a usable
            // component.name has its service released at once. When two references share a name,
            // the later service replaces the earlier one in the map, but both references stay
            // listed and are both released at unbind.
            ICollectorService collectorSrv = (ICollectorService) context.getBundleContext().getService(ref);
            String collectorSrvType = (String) ref.getProperty("component.name");
            if (collectorSrvType == null || collectorSrvType.trim().isEmpty()) {
                logger.logp(Level.SEVERE, CLASS_NAME, "bindCollectorServices", "CWZMO0229E", collectorSrv.toString());
                context.getBundleContext().ungetService(ref);
            } else {
                logger.logp(Level.INFO, CLASS_NAME, "bindCollectorServices", "CWZMO0228I", collectorSrvType);
                collectorServices.put(collectorSrvType, collectorSrv);
                boundServiceRefs.add(ref);
                if (logger.isLoggable(Level.FINER)) {
                    logger.logp(Level.FINER, CLASS_NAME, "bindCollectorServices", "added to collectorServices: type = " + collectorSrvType
                            + ", class = " + collectorSrv.getClass().getCanonicalName());
                }
            }
        }
    }

    private void unbindCollectorServices() {

        // Removing keys while iterating is permitted on a ConcurrentHashMap. The clear that
        // follows empties the map in any case.
        for (String collector : collectorServices.keySet()) {
            logger.logp(Level.INFO, CLASS_NAME, "unbindCollectorServices", "CWZMO0230I", collector);
            collectorServices.remove(collector);
        }
        collectorServices.clear();
        // Releases each reference kept by bindCollectorServices exactly once, then forgets them
        // all.
        for (ServiceReference ref : boundServiceRefs) {
            componentContext.getBundleContext().ungetService(ref);
        }
        boundServiceRefs.clear();
    }

    private void enableCollectorRegister() {

        logger.logp(Level.INFO, CLASS_NAME, "enableCollectorRegister", "CWZMO0231I");
        MonitorAgent.instance().getInteractionFileListener().enableCollectorListener();
    }

    private void disableCollectorRegister() {

        MonitorAgent.instance().getInteractionFileListener().disableCollectorListener();
        logger.logp(Level.INFO, CLASS_NAME, "disableCollectorRegister", "CWZMO0232I");
    }

    private void startDefaultCollector() {

        List<JSONObject> collectors = getDefaultCollectors();

        // Entries without a collector name are logged and skipped. The others go through register,
        // which also handles duplicates and unknown services.
        for (JSONObject collectorInfo : collectors) {
            String collectorSrvType = (String) collectorInfo.get("collector");
            if (collectorSrvType == null || collectorSrvType.trim().isEmpty()) {
                logger.logp(Level.SEVERE, CLASS_NAME, "startDefaultCollector", "CWZMO0233E", collectorInfo);
            } else {
                logger.logp(Level.INFO, CLASS_NAME, "startDefaultCollector", "CWZMO0234I", collectorSrvType);
                register(collectorInfo);
            }
        }
    }

    private void stopAllCollectors() {

        CollectingWorker worker;
        Map.Entry<JSONObject, CollectingWorker> entry;
        // Terminates every worker, then empties the map.
        Iterator<Map.Entry<JSONObject, CollectingWorker>> iter = this.collectingWorkers.entrySet().iterator();
        logger.logp(Level.INFO, CLASS_NAME, "stopAllCollectors", "CWZMO0235I");
        while (iter.hasNext()) {
            entry = iter.next();
            worker = entry.getValue();
            worker.terminate();
        }
        this.collectingWorkers.clear();
    }

    private List<JSONObject> getDefaultCollectors() {

        // For example, on Unix this resolves to "collector/DefaultCollectors.json".
        String resource = "collector" + File.separatorChar + "DefaultCollectors.json";
        List<JSONObject> list = new ArrayList<JSONObject>();

        JSONArray collectorInfoList = (JSONArray) JSONUtil.readJSONFromResource(resource);
        // A missing or empty array logs CWZMO0236E and yields an empty list, so no default
        // collector starts.
        if (collectorInfoList == null || collectorInfoList.size() <= 0) {
            logger.logp(Level.SEVERE, CLASS_NAME, "getDefaultCollectors", "CWZMO0236E", resource);

        } else {
            String node = null;
            // The node name comes from the agent service. Without that service, only the MOCK
            // provider continues, with node "unittest"; any other provider gets an empty list.
            if (MonitorAgent.instance().getAgentService() == null) {
                if ("MOCK".equals(MonitorAgent.instance().getIaaSProviderType())) {
                    node = "unittest"; // mock provider, unit test only
                } else {
                    logger.logp(Level.SEVERE, CLASS_NAME, "getDefaultCollectors", "CWZMO0044E");
                    return list;
                }
            } else {
                node = MonitorAgent.instance().getAgentService().getName();
            }

            for (int i = 0; i < collectorInfoList.size(); i++) {
                JSONObject collectorInfo = (JSONObject) collectorInfoList.get(i);

                // Each entry is changed in place: version is set to "1", node is set, and config
                // is always replaced by a new object, so any config given in the resource is
                // discarded.
                collectorInfo.put("version", "1");
                collectorInfo.put("node", node);

                // the ITM OS agent collectors take the platform as config:
                // "ux" on AIX, "lz" otherwise.
                JSONObject config = new JSONObject();
                String collector = (String) collectorInfo.get("collector");
                // The name match ignores case and looks for a substring, so "ITMOSAgent" matches.
                // An os.name of "AIX" gives platform "ux", while "Linux" gives "lz". Collectors
                // that do not match get an empty config.
                if (collector != null && (collector.toLowerCase().indexOf("itmosagent")) > -1) {
                    if (System.getProperty("os.name").toLowerCase().indexOf("aix") > -1) {
                        config.put("platform", "ux");
                    } else {
                        config.put("platform", "lz");
                    }
                }
                collectorInfo.put("config", config);

                list.add(collectorInfo);
            }
        }
        return list;
    }
}
