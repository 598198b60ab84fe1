/*
 * Holds the services that OSGi bind and unbind callbacks supply to this component and hands them
 * out through getters. Most references sit in static fields, so every instance and every getter
 * caller sees the last value bound; only the AlpineLocation is kept per instance, with its set and
 * unset guarded by the instance lock. activate keeps the component context and its properties, and
 * unsetStoreHouseHelper needs that context to turn the departing ServiceReference into a service
 * object. The user, trust, global-context, AlpineLocation and storehouse unbinds clear a field
 * only when the departing object is the one held, while the collector and event-context-helper
 * unbinds clear it regardless. Getters return null while a service is not bound.
 */
package com.ibm.purescale.security.internal;

import com.ibm.alpine.service.location.AlpineLocation;
import com.ibm.maestro.audit.collector.AbstractEventCollector;
import com.ibm.maestro.common.utils.EventContextHelper;
import com.ibm.purescale.security.StoreHouseHelper;
import com.ibm.purescale.security.TrustService;
import com.ibm.purescale.security.UserService;
import com.ibm.websphere.context.GlobalContext;
import com.ibm.ws.ras.internal.annotation.InjectedTrace;

import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

@SuppressWarnings("restriction")
public class ServicesHelper {

    private static final String CLASS_NAME = ServicesHelper.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, "com.ibm.purescale.security.i18n.securitymessages");

    /**
     * Set by activate; while it is null, unsetStoreHouseHelper skips the service lookup.
     */
    private static ComponentContext compContext = null;
    /**
     * The component properties as they were at activation.
     */
    private static Dictionary<?,?> config = null;
    private static StoreHouseHelper storehouseHelper;
    private static UserService userService;
    private static TrustService trustService;
    private static GlobalContext globalContext;
    /**
     * An instance field, unlike the other references, so each ServicesHelper has its own value.
     */
    private AlpineLocation alpineLocation;

    private static AbstractEventCollector collector = null;

    private static EventContextHelper eventContextHelper = null;

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public ServicesHelper() {
    }

    /**
     * Activates the component and stores its context and configuration.
     * 
     * @param context The component context.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void activate(ComponentContext context) throws Exception {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "activate", "");
        // Must happen before unsetStoreHouseHelper runs, or that method cannot resolve the
        // departing reference.
        compContext = context;
        config = context.getProperties();
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void deactivate(ComponentContext context) throws Exception {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "deactivate", "");
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setStoreHouseHelper(StoreHouseHelper shHelper) {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "setStoreHouseHelper", "Set StoreHouseHelper: " + shHelper);
        storehouseHelper = shHelper;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetStoreHouseHelper(ServiceReference shHelper) {
        // getService raises this bundle's use count for the service, so the ungetService below
        // releases it again; the object is kept only for the identity test.
        Object departing = compContext == null ? null : compContext.getBundleContext().getService(shHelper);
        if (departing != null)
            compContext.getBundleContext().ungetService(shHelper);
        // Identity test so that a helper bound after the departing one stays in place. If the
        // lookup gave null, the field is cleared only when it is already null.
        if (storehouseHelper == departing) {
            storehouseHelper = null;
            // The message is built after the field is nulled, so it always shows null.
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "unsetStoreHouseHelper", "Unset StoreHouseHelper: "
                        + storehouseHelper);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public StoreHouseHelper getStorehouseHelper() {
        return storehouseHelper;
    }

    // User service
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setUserService(UserService us) {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "setUserService", "Set UserService: " + us);
        userService = us;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void unsetUserService(UserService us) {
        // Clears only when the departing service is the one held. Example: set A, then set B, then
        // unset A leaves B in place; unset B then clears it.
        if (userService == us) {
            userService = null;
            // Built after the reset, so the logged value is always null.
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "unsetUserService", "Unset UserService: " + userService);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public UserService getUserService() {
        return userService;
    }

    // Trust service
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void setTrustService(TrustService ts) {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "setTrustService", "Set TrustService: " + ts);
        trustService = ts;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public void unsetTrustService(TrustService ts) {
        // Same identity rule as the user service: a newer TrustService bound before the old one
        // leaves survives the old unbind.
        if (trustService == ts) {
            trustService = null;
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "unsetTrustService", "Unset TrustService: " + trustService);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public TrustService getTrustService() {
        return trustService;
    }

    // Global Context
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setGlobalContext(GlobalContext gc) {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "setGlobalContext", "Set GlobalContext: " + gc);
        globalContext = gc;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetGlobalContext(GlobalContext gc) {
        // Same identity rule: an unbind of a GlobalContext that was already replaced leaves the
        // replacement in place.
        if (globalContext == gc) {
            globalContext = null;
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "unsetGlobalContext", "Unset GlobalContext: " + globalContext);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public GlobalContext getGlobalContext() {
        return globalContext;
    }

    // Alpine Location
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    synchronized protected void setAlpineLocation(AlpineLocation alpineLocation) {
        if (logger.isLoggable(Level.FINE))
            logger.logp(Level.FINE, CLASS_NAME, "setAlpineLocation", "Set AlpineLocation: " + alpineLocation);
        this.alpineLocation = alpineLocation;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    synchronized protected void unsetAlpineLocation(AlpineLocation alpineLocation) {
        // Clears only when the departing location is the one this instance holds.
        if (this.alpineLocation == alpineLocation) {
            this.alpineLocation = null;
            if (logger.isLoggable(Level.FINE))
                logger.logp(Level.FINE, CLASS_NAME, "unsetAlpineLocation", "Unset AlpineLocation: " + this.alpineLocation);
        }
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AlpineLocation getAlpineLocation() {
        return alpineLocation;
    }

    /**
     * Set the Collector client.
     * 
     * @param aec - A {@link AbstractEventCollector} instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setCollectorClient(AbstractEventCollector aec) {
        final String METHOD = "setCollectorClient";
        logger.logp(Level.FINEST, CLASS_NAME, METHOD, "setting collector client " + aec);
        collector = aec;
    }

    /**
     * Unset the Collector client.
     * 
     * @param aec - A {@link AbstractEventCollector} instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetCollectorClient(AbstractEventCollector aec) {
        final String METHOD = "unsetCollectorClient";
        logger.logp(Level.FINEST, CLASS_NAME, METHOD, "unsetting collector client " + aec);
        // Cleared whatever aec is, unlike the identity-checked unbinds: if a new collector was set
        // before the old one is unset, the field ends up null.
        collector = null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public AbstractEventCollector getCollectorClient() {
        return collector;
    }

    /**
     * Set the event context helper.
     * 
     * @param ech - An {@link EventContextHelper} instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void setEventContextHelper(EventContextHelper ech) {
        final String METHOD = "setEventContextHelper";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "setting event context helper " + ech);
        eventContextHelper = ech;
    }

    /**
     * Unset the event context helper.
     * 
     * @param ech - An {@link EventContextHelper} instance.
     */
    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    protected void unsetEventContextHelper(EventContextHelper ech) {
        final String METHOD = "unsetEventContextHelper";
        if (logger.isLoggable(Level.FINEST))
            logger.logp(Level.FINEST, CLASS_NAME, METHOD, "unsetting event context helper " + ech);
        // Cleared unconditionally, as for the collector, so unbinding an already replaced helper
        // also drops its replacement.
        eventContextHelper = null;
    }

    @InjectedTrace("com.ibm.ws.ras.instrument.internal.bci.FFDCMethodAdapter")
    public EventContextHelper getEventContextHelper() {
        // null until setEventContextHelper has run and again after any unset.
        return eventContextHelper;
    }
}
