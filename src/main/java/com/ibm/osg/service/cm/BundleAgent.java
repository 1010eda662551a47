package com.ibm.osg.service.cm;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Keeps the configurations that were bound to a bundle when one of its services registered
 * (ServiceAgent.checkLocation) or that were loaded still bound (ConfigurationStorage.makeConfig),
 * and unbinds them when that bundle is uninstalled.
 */
public class BundleAgent implements BundleListener {

    // The BundleContext of this bundle
    private static BundleContext bc;

    // Vectors of ConfigurationImpl, by the id (Long) of the bundle they were bound to
    private static Hashtable boundConfigs = new Hashtable();

    BundleAgent(BundleContext bc) {
        BundleAgent.bc = bc;
    }

    /**
     * Remembers a configuration under the bundle it has just been bound to.
     */
    static void associateBundle2Config(ConfigurationImpl ci) {
        synchronized (boundConfigs) {
            // Several configurations can be bound to one bundle; each goes into the Vector under
            // that bundle's id.
            Long id = new Long(ci.bundleID);
            Vector configs = (Vector) boundConfigs.get(id);
            if (configs == null) {
                configs = new Vector();
                boundConfigs.put(id, configs);
            }
            // Vector.contains is not used: equals throws for a deleted configuration
            configs.addElement(ci);
        }
    }

    /**
     * @return true when an installed bundle has the given location
     */
    static boolean isBundlePresent(String location) {
        // A null location means unbound, so it never counts as present.
        return (location != null) && (bc.getBundle(location) != null);
    }

    /**
     * Unbinds the configurations of an uninstalled bundle that are still bound to it and not
     * deleted.
     */
    public void bundleChanged(BundleEvent event) {
        if (event.getType() != BundleEvent.UNINSTALLED)
            return;
        long id = event.getBundle().getBundleId();
        Vector configs;
        synchronized (boundConfigs) {
            // The entry is removed under the lock, and the Vector is walked outside it, so
            // storeConfig runs without holding boundConfigs.
            configs = (Vector) boundConfigs.remove(new Long(id));
        }
        if (configs == null)
            return;
        Enumeration e = configs.elements();
        while (e.hasMoreElements()) {
            // bundleID is checked again because the configuration may have been bound to another
            // bundle since it was remembered.
            ConfigurationImpl ci = (ConfigurationImpl) e.nextElement();
            // A deleted configuration is no longer in the storage's cache
            if ((ci.bundleID == id) && (ServiceAgent.storage.getConfig(ci.pid) == ci)) {
                // Clearing the location leaves it unbound, so a later getConfiguration or
                // registering service can bind it again.
                ci.location = null;
                ci.bundleID = ConfigurationImpl.DONTCAREBOUNDBUNDLEID;
                try {
                    // Written back so the unbinding survives a restart; a write failure is only
                    // logged, and the loop goes on to the rest.
                    ServiceAgent.storage.storeConfig(ci, false);
                } catch (IOException ex) {
                    CMActivator.log.logError(Text.CM_ERROR_ACCESSING_PREFS, ex);
                }
            }
        }
    }
}
