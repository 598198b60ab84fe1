package com.ibm.maestro.monitor.collector;

import com.ibm.json.java.JSONObject;

import java.util.Collection;
import java.util.List;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

/**
 * ICollectorRegistrar takes the responsibility for collector management, which includes:
 * <li> binding the collector services
 * <li> registering collectors
 * <li> lifecycle management of the collectors
 */
public interface ICollectorRegistrar {

    /**
     * Receives the collector service references to bind before any registration is handled.
     */
    public void init(List<ServiceReference> refs, ComponentContext context);
    public void register(JSONObject collector);
    /**
     * CollectorManager returns a live view of current registrations here.
     */
    public Collection<JSONObject> getWorkerRegistrations();
    public void shutdown();
}
