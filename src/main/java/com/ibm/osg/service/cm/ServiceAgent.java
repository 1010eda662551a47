package com.ibm.osg.service.cm;

import com.ibm.osg.security.action.GetLocation;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;

/**
 * The internal implementation of the ConfigurationAdmin.  Uses a service tracker to lookup
 * ManagedServices and ManagedServiceFactories, and binds the Configuration object to the 
 * Managed Service.
 */
public class ServiceAgent extends ServiceTracker
{

    // Interface names used to classify the tracked services
    protected static final String MS_CLASS = ManagedService.class.getName();
    /**
     * These names are compared with each entry of a service's objectClass in addingService and
     * removedService.
     */
    protected static final String MSF_CLASS = ManagedServiceFactory.class.getName();
    protected static final String PLUGIN_CLASS = ConfigurationPlugin.class.getName();

    // A handle to the persistant storage job for create/delete Configurations
    protected static ConfigurationStorage storage;

    // The BundleContext of this bundle.
    protected static BundleContext bc;

    // The list of ManagedServices that wait for a configuration
    static Hashtable ms = new Hashtable();
    // The list of ManagedServiceFactories
    private static Hashtable msf = new Hashtable();

    /**
     * Plugin groups by cmRanking: group 1 holds rankings below 0, group 2 rankings from 0 to 1000,
     * group 3 rankings above 1000. insertPlugin keeps each group in ascending ranking.
     */
    static Vector pluginGroup1 = new Vector();
    static Vector pluginGroup2 = new Vector();
    static Vector pluginGroup3 = new Vector();

    /**
     * Makes the cleanup in close run only once per agent.
     */
    private boolean isClosed;


    /**
     * Constructor
     *
     * @param bc the bundlecontext of the bundle in which this service resides.
     * @param storage the persistent storage of the configurations.
     * @param filter the filter of the services to track.
     */
    ServiceAgent(final BundleContext bc, final ConfigurationStorage storage, final Filter filter)
    {
        // With a null customizer the tracker calls this class's own addingService and
        // removedService.
        super(bc, filter, null);

        // bc and storage are static, so a new agent replaces them for every static user,
        // ConfigurationImpl included.
        this.bc = bc;
        this.storage = storage;

        isClosed = false;

        // close() nulls these shared tables; recreating them lets a later agent start over.
        if (ms == null)
            ms = new Hashtable();
        if (msf == null)
            msf = new Hashtable();

        if (pluginGroup1 == null)
            pluginGroup1 = new Vector();
        if (pluginGroup2 == null)
            pluginGroup2 = new Vector();
        if (pluginGroup3 == null)
            pluginGroup3 = new Vector();
    }


    /**
     * Closes the tracker and releases the shared state.
     */
    public synchronized void close()
    {
        // super.close() must run first. Closing the tracker calls removedService for each tracked
        // service, and that still needs bc, storage and the tables.
        super.close();
        if (!isClosed)
        {
            // null all values
            bc = null;
            storage = null;
            msf = null;
            ms = null;
            pluginGroup3 = null;
            pluginGroup2 = null;
            pluginGroup1 = null;
            isClosed = true;
        }
    }


    /**
     * When given a ConfigurationImpl object, this method will attempt
     * to find the associated Managed Service (MS or MSF).  If it
     * is found and the location matches, the service is bound to the
     * configuration.  A ManagedService reference is removed from the
     * pending list.
     *
     * @param ci the ConfigurationImpl object looking for a MS/MSF
     *
     */
    protected static void searchForService(ConfigurationImpl ci)
    {
        Object service = null;
        ServiceReference sRef;

        // A ManagedService is taken out of the pending table whether or not the location check
        // passes. A factory stays in its table, as it serves many configurations.
        if (ci.fPid == null)
            sRef = (ServiceReference) ms.remove(ci.pid);
        else
            sRef = (ServiceReference) msf.get(ci.fPid);

        // Check to see if the service needs to be bound
        boolean result = false;
        // saveLocation is false, so checkLocation does not store a location bound here.
        if (sRef != null)
            result = checkLocation(ci, sRef, false);

        // found a ManagedService[Factory] matching "ci", bind it
        if ((sRef != null) && result)
        {
            // Set the service to the return from the bc getService call
            final ServiceReference finalSRef = sRef;
            // Final copies are needed for the anonymous class; bc is read once here.
            final BundleContext finalBc = bc;

            // doPrivileged makes getService run with this bundle's permissions rather than those
            // of the calling code.
            service = AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    return finalBc.getService(finalSRef);
                }
            });

            ci.setService(service, sRef);
        }
    }


    /**
     * When called, this method will determine if the Configuration object can be bound to
     * the owner bundle of the Service Reference passed in.
     *
     * @param ci The ConfigurationImpl object containing the bundle location string.
     * @param sRef passes in a service reference.
     * @param saveLocation A flag specifying if a newly bound configuration needs to
     * be stored.
     * @return true if the configuration is bound to the owner bundle
     */
    private static boolean checkLocation(ConfigurationImpl ci, ServiceReference sRef, boolean saveLocation)
    {
        Bundle owner = sRef.getBundle();

        // Read the owner's location with privileges
        String targetLocation = (String) AccessController.
            doPrivileged(new GetLocation(owner));

        // An unset location means the configuration is not bound yet.
        if (ci.location == null)
        {
            // Bind the configuration to this bundle now
            ci.location = targetLocation;
            // The bundle ID is set together with the location.
            ci.bundleID = owner.getBundleId();

            BundleAgent.associateBundle2Config(ci);

            if (saveLocation) // Save the delta to persistent storage
            {
                try
                {
                    storage.storeConfig(ci, false);
                }
                catch (IOException e)
                {
                    // A storage failure is only printed. The binding stays in memory and true is
                    // still returned.
                    e.printStackTrace(); // still process the Configuration rather than fail
                }
            }

            return true;
        }
        // Cannot bind a Configuration to a bundle location unless matches the
        // location the configuration was assigned to
        else if (targetLocation.equals(ci.location))
        {
            // Plain string equality: only the exact location recorded earlier binds.
            return true;
        }
        else
        {
            // The log names the factory pid for factory configurations and the pid otherwise.
            if (ci.fPid != null)
            {
                // The bundle location indicated is different from the location of the owning Configuration
                CMActivator.log.logError(
                    Text.format(Text.CM_BUNDLE_PID_FORGERY, new Object[]{targetLocation, ci.fPid}), null);
            }
            else
            {
                // The bundle location indicated is different from the location of the owning Configuration
                CMActivator.log.logError(
                    Text.format(Text.CM_BUNDLE_PID_FORGERY, new Object[]{targetLocation, ci.pid}), null);
            }
            // DO NOT Bind THE LOCATIONS TOGETHER
            return false;
        }
    }


    /**
     * This method will bind a ManagedService to a Configuration object, update
     * that configuration object properties, and finally notifying the
     * implementing interface.
     *
     * @param ci the configuration object being updated.
     * @param msRef the service reference of the service being added to a Configuration.
     * @param service the service being added.
     */
    private void processRegister(ConfigurationImpl ci, ServiceReference msRef, Object service)
    {
        // check for bound/unbound and store if turning to bound

        // In the case of a Managed Service being added (whether it be a MS or MSF)
        // who's pid matches a pid of an existing configuration, flows through here
        if (checkLocation(ci, msRef, true))
        {
            // This method only binds the service, so no null check is needed here
            ci.setService(service, msRef);
            // Rebuilds from the current props with store false, so nothing is written. The catch
            // only satisfies the declared IOException.
            try
            {
                // Run the plugins without storing the configuration
                ci.handlePlugins(ci.props, false);
            }
            catch (IOException e)
            {
                // ignored; nothing is stored here
            }
            // Queued after the plugins ran, so the service receives the plugin-modified snapshot.
            ci.updateManagedService();
        }
    }


    /**
     * A configuration now bound to another reference is left alone. setService(null, ...) clears
     * the service but not msRef.
     */
    private void processUnRegister(ConfigurationImpl ci, ServiceReference msRef)
    {
        // Only unbind if the configuration is still bound to this reference
        if (ci != null && msRef.equals(ci.msRef))
        {
            ci.setService(null, msRef); // Unbinding the service
        }
    }


    /**
     * Adds a Managed Service to the agent and binds it to its configuration,
     * if one exists.
     */
    private Object addMS(ServiceReference msRef)
    {
        // load the properties
        String pid = (String) msRef.getProperty(Constants.SERVICE_PID);

        // Returning null tells the tracker not to track this reference, so removedService is never
        // called for it.
        if (pid == null)
            return null;

        // This reference is held even when the pid is rejected below; removeMS releases it.
        Object service = bc.getService(msRef);

        // In the case the MS is of a dynamically generated pid, we want to avoid a pid naming convention 
        // conflict, from MS registering with a dynamically generated pid that was generated for MSFs.         
        if (pid.startsWith(ConfigurationStorage.GEN_PID) && storage.generatedPIDS.contains(pid))
        {
            CMActivator.log.logError(Text.format(Text.CM_MS_CANT_REGISTER_WITH_MSF_PID, new Object[]{pid}), null);
        }
        else
        {
            // Retrieve the config from the storage
            ConfigurationImpl ci = storage.getConfig(pid);

            if (ci == null)
            {
                // Recorded as pending so searchForService can bind a configuration created later.
                // The CM_UPDATED event with null properties tells the service it has no
                // configuration yet.
                ms.put(pid, msRef);
                // Send an update without properties to the ManagedService
                CMEvent aCMEvent = new CMEvent(null, pid, (ManagedService) service, null, null, 
                ConfigurationEvent.CM_UPDATED);
                CMEventManager.addEvent(aCMEvent);
            }
            else
            {
                // Configuration already exists for that MS pid, bind the service to it
                processRegister(ci, msRef, service);
            }
        }

        // bc.getService incremented the reference count of the given service.
        // Make sure to decrease the count later on with bc.ungetService.
        return service;
    }


    /**
     * Add a Managed Service Factory with pid "pid" to the agent.
     */
    private Object addMSF(ServiceReference msRef)
    {
        // load the properties
        String pid = (String) msRef.getProperty(Constants.SERVICE_PID);

        if (pid == null)
            return null;

        Object service = bc.getService(msRef);

        // search for the associated configuration objects; if a configuration already exists, process it
        Vector v = storage.getFConfig(pid);
        // getFConfig returns null when there are no configurations for this factory pid.
        if (v != null)
        {
            // Process the configurations within this Vector
            Enumeration configs = v.elements();

            while (configs.hasMoreElements())
            {
                processRegister((ConfigurationImpl) configs.nextElement(), msRef, service);
            }
        }
        // Registered after the existing configurations are bound, so searchForService finds it for
        // configurations created later.
        msf.put(pid, msRef);

        // bc.getService incremented the reference count of the given service.
        // Make sure to decrease the count later on with bc.ungetService.
        return service;
    }


    /**
     * Add a ConfigurationPlugin to the agent.
     */
    private void addPlugin(ServiceReference pbRef)
    {
        // Add the plugin to the Vector of plug-ins so that it can be invoked whenever a
        // Configuration is updated.

        // Determine priority order using CMRANKING property
        // less than 0 goes in plugs group 1
        // 0-1000 goes in group 2
        // greater than 1000 goes in group 3

        Object prop = pbRef.getProperty(ConfigurationImpl.CMRANKING);
        // A ranking must be an Integer; any other type throws ClassCastException below. For
        // example, -5 goes to group 1, 0 and 1000 go to group 2, and 1001 goes to group 3.
        int pluginRanking = 0;

        if (prop == null)
        {
            pluginRanking = 0;
        }
        else
        {
            pluginRanking = ((Integer) prop).intValue();
        }

        if (pluginRanking < 0)
        {
            insertPlugin(pluginGroup1, pbRef, pluginRanking);
        }
        else
        {
            if ((pluginRanking >= 0) && (pluginRanking <= 1000))
            {
                insertPlugin(pluginGroup2, pbRef, pluginRanking);
            }
            else //greater than 1000
            {
                insertPlugin(pluginGroup3, pbRef, pluginRanking);
            }
        }
    }


    /**
     * Inserts reference to the plugin into the right slot in the specified vector.
     * The vector elements are kept in ascending ranking order; a plugin is placed
     * after those with the same ranking.
     *
     * @param thePlugins the vector where the plugin must be inserted.
     * @param pbRef the reference of the plugin to insert
     * @param pluginRanking the ranking of the plugin
     */
    private void insertPlugin(Vector thePlugins, ServiceReference pbRef, int pluginRanking)
    {
        // Example: with rankings [1, 5, 5, 9], inserting 5 passes three entries (pos 3) and goes
        // in before 9, giving [1, 5, 5, 5, 9].
        Enumeration plugins = thePlugins.elements();
        int pos = 0; // slot where the plugin should be inserted
        boolean found = false;

        // Using synchronized to prevent the vector from having elements removed while the
        // search through the vector is happening
        synchronized (thePlugins)
        {
            if (thePlugins.isEmpty())
            {
                thePlugins.addElement(pbRef);
            }
            else
            {
                while ((plugins.hasMoreElements()) && (found == false))
                {
                    ServiceReference plug = (ServiceReference) plugins.nextElement();

                    // A plugin without a ranking counts as ranking 0
                    Object plugRanking = plug.getProperty(ConfigurationImpl.CMRANKING);
                    int thisPluginRanking = (plugRanking == null) ? 0 : ((Integer) plugRanking).
                        intValue();

                    // Strictly less, so a new plugin goes after those with the same ranking and
                    // arrival order is kept.
                    if (pluginRanking < thisPluginRanking)
                    {
                        // found a plugin lower in the order, insert before it
                        thePlugins.insertElementAt(pbRef, pos);
                        // Ends the loop at once, so the enumeration is not read again after the
                        // Vector has shifted.
                        found = true;
                    }
                    else
                    {
                        pos++;
                    }
                }

                if (found == false)
                {
                    // didn't find a plugin lower in the order - insert at end.
                    thePlugins.addElement(pbRef);
                }
            }
        }
    }


    /**
     * Removes a service from the list of services registered.
     *
     */
    public void removedService(ServiceReference sRef, Object service)
    {
        // A service may register several interfaces, and each matching one is handled.
        String ifaces[] = (String[]) sRef.getProperty(Constants.OBJECTCLASS);

        // Determine the interface bindings that are being unregistered
        for (int i = 0; i < ifaces.length; i++)
        {
            // Remove the Managed Service object from the hashtable
            if (ifaces[i].equals(MS_CLASS))
            {
                removeMS(sRef);
            }
            // Remove the Managed Service Factory object from the hashtable
            else if (ifaces[i].equals(MSF_CLASS))
                removeMSF(sRef);
            else if (ifaces[i].equals(PLUGIN_CLASS))
                removePlugin(sRef);
        }
    }


    /**
     * Remove the Managed Service object from the hashtable.
     *
     * @param sRef the service reference of MS about being unregistered.
     */
    private void removeMS(ServiceReference sRef)
    {
        String pid = (String) sRef.getProperty(Constants.SERVICE_PID);

        // The configuration is looked up before the pending entry is dropped. ms.remove also
        // clears a service that was never bound.
        ConfigurationImpl ci = storage.getConfig(pid);
        ms.remove(pid);

        if (ci != null)
        {
            // This will unbind the service if it is bound to this reference
            processUnRegister(ci, sRef);
        }
        // Balances the getService in addMS.
        bc.ungetService(sRef);
    }


    /**
     * Remove the Managed Service Factory object from the hashtable.
     */
    private void removeMSF(ServiceReference sRef)
    {
        String pid = (String) sRef.getProperty(Constants.SERVICE_PID);

        // Unbind the service from all the associated Configurations
        Vector v = storage.getFConfig(pid);

        if (v != null)
        {
            Enumeration configs = v.elements();

            while (configs.hasMoreElements())
            {
                processUnRegister((ConfigurationImpl) configs.nextElement(), sRef);
            }
        }

        // The factory leaves msf only after all its configurations have been unbound.
        msf.remove(pid);
        bc.ungetService(sRef);
    }


    /**
     * Remove the ConfigurationPlugin from its plugin group.
     */
    private void removePlugin(ServiceReference sRef)
    {
        // Remove the Service Reference from whichever plugin group holds it
        boolean found = pluginGroup2.removeElement(sRef);

        // removeElement returns false when the reference is absent, so the next group is tried.
        // The reference is removed from the first group that holds it.
        if (found == false)
        {
            found = pluginGroup1.removeElement(sRef);
        }
        if (found == false)
        {
            pluginGroup3.removeElement(sRef);
        }
        // Balances the getService in addingService.
        bc.ungetService(sRef);
    }


    /**
     * Adds a service (MS, MSF or ConfigurationPlugin) to the agent.
     */
    public Object addingService(ServiceReference sRef)
    {
        Object ret = null;

        String ifaces[] = (String[]) sRef.getProperty(Constants.OBJECTCLASS);

        // When several interfaces match, ret holds the value from the last one. When none match it
        // stays null and the tracker drops the reference.
        for (int i = 0; i < ifaces.length; i++)
        {
            if (ifaces[i].equals(MS_CLASS))
            {
                ret = addMS(sRef);
            }
            else if (ifaces[i].equals(MSF_CLASS))
            {
                ret = addMSF(sRef);
            }

            else if (ifaces[i].equals(PLUGIN_CLASS))
            {
                addPlugin(sRef);
                // The plugin is ranked first and then fetched, so the tracker keeps tracking it.
                ret = bc.getService(sRef);
            }
        }
        return ret;
    }
}
