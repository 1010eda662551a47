package com.ibm.osg.service.cm;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.prefs.PreferencesService;

/**
 * Starts and stops the Configuration Admin service: the storage in the PreferencesService, the
 * tracker of managed services and plugins, event delivery and the ConfigurationAdmin service.
 */
public class CMActivator implements BundleActivator
{

    // The log of this bundle; set when the class loads, as ConfigurationStorage may use it before start
    static final Log log = new Log();

    private BundleAgent bundleAgent;
    private ServiceReference prefsRef;
    private ConfigurationStorage storage;
    private ServiceAgent agent;
    private ServiceRegistration registration;
    private CMEventManager eventManager;


    public void start(final BundleContext bc)
        throws BundleException
    {
        // The storage asks BundleAgent which bundles are present while it loads
        bundleAgent = new BundleAgent(bc);
        bc.addBundleListener(bundleAgent);

        prefsRef = bc.getServiceReference(PreferencesService.class.getName());
        if (prefsRef == null)
        {
            log.logError(Text.CM_ERROR_GETTING_PREFS_SERVICE, null);
            throw new BundleException(Text.CM_ERROR_GETTING_PREFS_SERVICE);
        }

        try
        {
            storage = new ConfigurationStorage((PreferencesService) bc.getService(prefsRef));

            // Builds
            // (|(objectClass=<MS_CLASS>)(objectClass=<MSF_CLASS>)(objectClass=<PLUGIN_CLASS>)), so
            // one tracker follows all three kinds.
            String objectClass = "(" + Constants.OBJECTCLASS + "=";
            agent = new ServiceAgent(bc, storage, bc.createFilter("(|" + objectClass + ServiceAgent.MS_CLASS + ")"
                + objectClass + ServiceAgent.MSF_CLASS + ")" + objectClass + ServiceAgent.PLUGIN_CLASS + "))"));
            // Opening the tracker hands it the services already registered, so the storage must be
            // built first.
            agent.open();

            // Each bundle gets its own ConfigurationAdmin, which binds to that bundle's location
            registration = bc.registerService(ConfigurationAdmin.class.getName(), new ServiceFactory()
            {
                public Object getService(Bundle bundle, ServiceRegistration reg)
                {
                    return new ConfigurationAdminImpl(bc, bundle);
                }

                // Nothing to release, because each ConfigurationAdminImpl holds only two
                // references.
                public void ungetService(Bundle bundle, ServiceRegistration reg, Object service)
                {
                }
            }, null);

            // The ConfigurationEvents name the service, so delivery starts once it is registered
            eventManager = new CMEventManager(bc, registration.getReference());
            eventManager.start();
        }
        catch (Exception e)
        {
            // Any failure, including an InvalidSyntaxException from the filter, becomes a
            // BundleException, so the framework sees the start fail.
            log.logError(Text.CM_ERROR_WHILE_STARTING, e);
            throw new BundleException(Text.CM_ERROR_WHILE_STARTING_EXCEPTION, e);
        }
    }


    public void stop(BundleContext bc)
        throws BundleException
    {
        try
        {
            // Unregistered first, so no bundle gets a new ConfigurationAdmin while the rest shuts
            // down.
            registration.unregister();
            // The agent closes before the storage, as its removedService still reads it
            agent.close();
            // close joins the delivery thread and drops the events still queued.
            eventManager.close();
            storage.close();
            // Released only after storage.close, the last user of the PreferencesService.
            bc.ungetService(prefsRef);
            bc.removeBundleListener(bundleAgent);
        }
        catch (Exception e)
        {
            log.logError(Text.CM_ERROR_WHILE_STOPPING, e);
            throw new BundleException(Text.CM_ERROR_WHILE_STOPPING_EXCEPTION, e);
        }
    }


    /**
     * Writes the messages of this bundle, with the stack trace of a throwable, to System.err.
     */
    static class Log
    {
        void logError(String message, Throwable t)
        {
            print("ERROR", message, t);
        }

        void logWarning(String message, Throwable t)
        {
            print("WARNING", message, t);
        }

        private void print(String level, String message, Throwable t)
        {
            System.err.println("[Configuration Admin] " + level + ": " + message);
            if (t != null)
                t.printStackTrace();
        }
    }
}
