package com.ibm.osg.service.cm;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Set;
import java.util.Vector;

import org.osgi.framework.Constants;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * An implementation of the <code>Configuration</code> interface.
 */
public class ConfigurationImpl implements Configuration
{

    // Property key of the factory pid
    static final String FACTORY_PID = "service.factoryPid";
    /**
     * The key where OSGi config data stores the name of the bundle location where
     * a config is supposed to go
     */
    static final String BUNDLE_LOCATION = "service.bundleLocation";

    /**
     * The key that signifies the priority rank that a ConfigurationPlugin's methods are 
     * invoked.  Value may have no, or be less than, zero, between zero and 1000, or greater
     * than 1000.
     */
    static final String CMRANKING = "service.cmRanking";

    /**
     * At most one of ms and msf is set, chosen in setService by whether fPid is null. Plugins run
     * in handlePlugins only while either of them is set.
     */
    private ManagedService ms = null;
    private ManagedServiceFactory msf = null;

    // The ServiceReference for either the MS or MSF.
    ServiceReference msRef = null;
    // The factory pid for this config
    String fPid;
    // The pid for this config
    String pid;
    // The location string for the ConfigurationAdmin to tie this Configuration to
    String location;
    // Bundle ID used when the config is not bound to a particular bundle
    final static long DONTCAREBOUNDBUNDLEID = -1;

    /**
     * Stays -1 (DONTCAREBOUNDBUNDLEID) until the configuration is bound to a bundle.
     */
    long bundleID = DONTCAREBOUNDBUNDLEID;

    // The properties of this Configuration.  Those implementing
    // updates should protect these
    CMHeaders props;

    /**
     * Snapshot of props taken at the start of handlePlugins. It is null until props has been set
     * once, and until then there is nothing to diff against.
     */
    CMHeaders originalProps = null;
    // The delta between the currentProps and the originalProps
    CMHeaders deltaProps;

    /**
     * Once true, delete, update, the getters and the location setter throw IllegalStateException.
     * Nothing in this class sets it back.
     */
    private boolean deleted;


    /**
     * Constructor.
     *
     * @param fPid a factory pid for the properties, null if none
     * @param pid the pid of the given service pid
     * @param bundleLocation the location of the bundle
     * @param bundleID the ID of the bound bundle
     */
    public ConfigurationImpl(String fPid, String pid, String bundleLocation, long bundleID)
    {
        this.fPid = fPid;
        this.pid = pid;
        this.location = bundleLocation;
        this.bundleID = bundleID;
        deleted = false;

        // The check runs after the fields are set, but the exception means no instance is created.
        // A live object therefore never has a null or empty pid, and hashCode relies on that.
        if ((pid == null) || (pid.length() == 0))
        {
            throw new NullPointerException("pid cannot be null or blank");
        }
    }


    /**
     * Same as the constructor above, with the bundle ID left unbound (-1).
     */
    public ConfigurationImpl(String fPid, String pid, String bundleLocation)
    {
        this(fPid, pid, bundleLocation, DONTCAREBOUNDBUNDLEID);
    }


    /**
     * Sets either the ManagedService or ManagedServiceFactory being bound to this Configuration.
     * <BR>
     * This method should be called BEFORE loading any properties as the current code
     * uses this information to properly handle plugins.
     *
     * @param service the service that is to be stored
     * @param msRef, the service reference of the service being added
     */
    protected void setService(Object service, ServiceReference msRef)
    {
        // A non-null service is cast by fPid: to ManagedServiceFactory when fPid is set, otherwise
        // to ManagedService. A mismatched object throws ClassCastException. A null service clears
        // both but leaves msRef as it was.
        if (service != null)
        {
            // Set either the MS or the MSF
            if (fPid != null)
                msf = (ManagedServiceFactory) service;
            else
                ms = (ManagedService) service;
            this.msRef = msRef;
        }
        else // Both are unregistering, but we do not know which one is transitioning at this time
        {
            msf = null;
            ms = null;
        }
    }


    /**
     * Deletes this configuration
     */
    public synchronized void delete()
        throws IOException
    {
        // A second delete throws here instead of removing from storage again.
        if (deleted)
        {
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));
        }

        // Remove the Configuration from the configuration database
        ServiceAgent.storage.deleteConfig(this);

        // Signify a delete to the Configuration's service
        if (msf != null || ms != null || CMEventManager.listenersExist())
        {
            // The event carries no properties. It is queued only after deleteConfig returns; if
            // that throws IOException, deleted stays false and delete can be called again.
            CMEvent event = new CMEvent(fPid, pid, ms, msf, null, ConfigurationEvent.CM_DELETED);
            // Add the new CMEvent
            CMEventManager.addEvent(event);
        }

        // A bound ManagedService waits again in the pending table, as it has no configuration
        // now, so that a configuration created later with this pid binds to it
        if (ms != null)
            ServiceAgent.ms.put(pid, msRef);

        // Signify that this configuration has been deleted
        deleted = true;
    }

    /**
     * Sends an UPDATE command to the Configuration's Service (ManagedService, either Factory or regular)
     * async style, which will go through the update process
     */
    protected synchronized void updateManagedService()
    {
        // Events are queued only when something can receive them. props must already be set, and
        // every caller runs handlePlugins first.
        if (msf != null || ms != null || CMEventManager.listenersExist())
        {
            // Use a clone of the data to maintain a snapshot of the update data
            CMHeaders theProps = (CMHeaders) props.clone();
            // Create the CM Event that contains the information for the event
            CMEvent event = new CMEvent(fPid, pid, ms, msf, theProps, ConfigurationEvent.CM_UPDATED);
            // Add the new CMEvent
            CMEventManager.addEvent(event);
        }
    }


    /**
     * Directs Configuration Admin to update this Configuration object. If the Managed Service associated
     * with this Configuration is registered (or becomes registered at a later time), its updated method is called
     * asynchronously with the new properties.
     *
     * @exception IOException When there was an error accessing the persistent storage of the Configuration object.
     * @exception IllegalStateException if the Configuration is deleted
     */
    public synchronized void update()
        throws IOException
    {
        if (deleted)
        {
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));
        }

        // Invoke the plugins to allow them to modify the CMHeaders properties, starting again
        // from the current properties
        handlePlugins(props, true);

        // Notify the managed service (service or service factory) asynchronously
        updateManagedService();
    }


    /**
     * Directs Configuration Admin to update this Configuration object. If the Managed Service associated
     * with this Configuration is registered (or becomes registered at a later time), its updated method is called
     * asynchronously with the new properties.
     *
     * @param properties A set of properties. This argument can be null. If not null, the key of the Dictionary
     *                   must be String objects. The values of the Dictionary must be primitive objects or objects of the respective wrapper types.
     *                   The Configuration Admin service must not change the contents of the Dictionary.
     * @exception IOException When there was an error accessing the persistent storage.
     * @exception IllegalArgumentException Thrown when the Dictionary object contains invalid configuration types
     * or contains case variants of the same key name.
     */
    public synchronized void update(Dictionary properties)
        throws IOException, IllegalArgumentException
    {
        // Invalid input throws here, before props or storage change.
        if (deleted)
        {
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));
        }

        // Validate the properties before overwriting the entire set of properties. A null
        // dictionary leaves only the service properties, and has nothing to validate.
        if (properties != null)
            ConfigurationStorage.validateProps(properties);

        // Invoke the plugins to allow them to modify the CMHeaders properties
        handlePlugins(properties, true);

        // Notify the managed service asynchronously
        updateManagedService();
    }


    /**
     * Rebuilds the property object (props) from the user properties passed
     * into this method and lets the registered ConfigurationPlugins modify them
     *
     * @param userProps if null is passed in, the CMHeaders object will contain
     *                  only the service properties
     * @param store     indicates if props should be stored in persistant storage
     * @exception IOException Thrown when there was an error writing the configuration updates to persistent storage
     */
    synchronized void handlePlugins(Dictionary userProps, boolean store)
        throws IOException
    {
        // Save off a copy of the previous properties
        if (props != null)
            originalProps = (CMHeaders) props.clone();

        // props is replaced, not merged. A null dictionary leaves only the keys that
        // loadServiceProperties adds.
        if (userProps == null)
            props = new CMHeaders(1);
        else
            props = new CMHeaders(userProps);

        // Load the service props
        loadServiceProperties();

        // Allow ConfigPlugins to alter the properties
        if (ms != null || msf != null) // if managed, allow plug-in to participate in configuration
        {
            // These plugins have a ranking below 0 and get a clone, so their changes never reach
            // props or storage.
            if (ServiceAgent.pluginGroup1 != null && ServiceAgent.pluginGroup1.size() > 0)
            {
                // Plugins with rankings lower than zero get a copy of the props
                informPlugins(ServiceAgent.pluginGroup1, (CMHeaders) props.clone());
            }

            if (ServiceAgent.pluginGroup2 != null && ServiceAgent.pluginGroup2.size() > 0)
            {
                // may modify the props if any ConfigurationPlugins
                // with rankings in the range 0-1000 are registered.
                informPlugins(ServiceAgent.pluginGroup2, props);
            }

            // Reload the service props since they may have been modified - the elements
            // "service.pid" and "service.factoryPid" (in the case of a ManagedServiceFactory)
            // cannot be removed or modified by plugins.
            loadServiceProperties();
        }

        // With store false, props is only rebuilt and the plugins run. Nothing is written and
        // deltaProps keeps its earlier value.
        if (store)
        {
            // Compute the changes since the previous properties
            if (originalProps != null)
            {
                // When there were no previous props, deltaProps is not recomputed and keeps its
                // earlier value.
                deltaProps = originalProps.diff(props);
            }
            // Storing happens after the second loadServiceProperties, so the stored data always
            // has service.pid and, for factories, service.factoryPid. It also happens before group
            // 3 sees anything.
            ServiceAgent.storage.storeConfig(this, false);
        }

        // Let ConfigPlugins with rankings above 1000 see a copy of the final properties
        if (ms != null || msf != null) // if managed, allow plug-in to participate in configuration
        {
            if (ServiceAgent.pluginGroup3 != null && ServiceAgent.pluginGroup3.size() > 0)
            {
                // Again a clone, so plugins ranked above 1000 only observe what was stored.
                informPlugins(ServiceAgent.pluginGroup3, (CMHeaders) props.clone());
            }
        }
    }


    /**
     * Runs after every plugin pass. put overwrites any value that a plugin or the caller gave
     * these keys.
     */
    private void loadServiceProperties()
    {
        // Load the service properties that match those not allowed to
        // be modified.

        // Note: the service.pid is stored both in PID and the props dictionary
        props.put(Constants.SERVICE_PID, pid);
        // Set also the factory pid if appropriate
        if (this.fPid != null)
        {
            props.put(FACTORY_PID, fPid);
        }
    }


    /**
     * The props parameter shadows the field, so for groups 1 and 3 only the clone is changed.
     */
    private void informPlugins(Vector thePlugins, Dictionary props)
    {
        // Calls each plugin of the group; a failing plugin is logged and the rest still run
        if (thePlugins == null)
            return;

        // Holding the Vector's own lock blocks addElement, removeElement and insertPlugin on this
        // group while the enumeration runs.
        synchronized (thePlugins)
        {
            Enumeration plugins = thePlugins.elements();

            while (plugins.hasMoreElements())
            {
                ServiceReference plug = (ServiceReference) plugins.nextElement();
                try
                {
                    ConfigurationPlugin cp = (ConfigurationPlugin) ServiceAgent.bc.getService(plug);
                    // A factory configuration is targeted by its factory pid, as its generated pid
                    // cannot be known in advance. Otherwise the pid is read from the dictionary
                    // passed in; loadServiceProperties has just set it to this.pid.
                    String pid = (fPid != null) ? fPid : (String) props.get(Constants.SERVICE_PID);
                    // OSGi spec defines the target property to be cm.target
                    StringBuffer filterBuf = new StringBuffer("(|(");
                    // For pid "a.b" the filter is (|(cm.target=a.b)(!(cm.target=*))). A plugin
                    // matches when its cm.target is this (factory) pid or when it has no cm.target.
                    filterBuf.append(ConfigurationPlugin.CM_TARGET).append('=').append(
                        pid).append(")(!(");
                    filterBuf.append(ConfigurationPlugin.CM_TARGET).append("=*)))");
                    Filter pFilter = ServiceAgent.bc.createFilter(filterBuf.toString());
                    if (pFilter.match(plug))
                    {
                        // Plug-in gets called UNCONDITIONALLY if it has no cm.target property, otherwise
                        // the "cm.target == service.pid" (or service.factoryPid) property must be set to correctly
                        // associate the plug-in to the correct Configuration (MS or MSF)
                        // We're just modifying the config here.
                        cp.modifyConfiguration(msRef, props);
                    }
                }
                catch (Throwable e)
                {
                    // Catching Throwable keeps one failing plugin, or a filter that cannot be
                    // built, from stopping the rest of the group or the update.
                    CMActivator.log.logError(Text.CM_ERROR_MODIFYING_CONFIG, e);
                    e.printStackTrace();
                }
                finally
                {
                    // Balances the getService above, whether or not the plugin matched or failed.
                    ServiceAgent.bc.ungetService(plug);
                }
            }
        }

    }

    /**
     * Returns a copy of the properties of this Configuration object, or null if
     * no properties have been set.
     *
     * @return Dictionary of the properties for this Configuration.
     * @exception java.lang.IllegalStateException if the Configuration is deleted
     */
    public Dictionary getProperties()
    {
        if (deleted)
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));

        // Null until handlePlugins has run once.
        if (props == null)
            return null;

        // Returns a clone, so callers can change props only through update.
        return (CMHeaders) props.clone();
    }


    /**
     * Returns the PID which identifies this Configuration object.
     *
     * @return the pid.
     * @exception java.lang.IllegalStateException if the Configuration is deleted
     */
    public String getPid()
    {
        if (deleted)
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));

        return pid;
    }


    /**
     * Returns the factory PID of this Configuration object.
     * If this is null, the configuration object is not a factory configuration
     *
     * @return the factory pid.
     * @exception java.lang.IllegalStateException if the Configuration is deleted
     */
    public String getFactoryPid()
    {
        if (deleted)
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));

        return fPid;
    }


    /**
     * Sets the location of the Bundle object with which this Configuration object is associated
     * and stores the configuration. A storage error is logged.
     *
     * @param location the bundle location that will now "own" this Configuration
     *                 object
     * @exception java.lang.IllegalStateException if the Configuration is deleted
     */
    public void setBundleLocation(String location)
    {
        // The permission check runs before the deleted check, so it applies even to a deleted
        // configuration.
        ConfigurationAdminImpl.checkConfigurationPermission();
        if (deleted)
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));


        // The new location stays in memory even when storing fails. The failure is only logged,
        // never thrown.
        this.location = location;
        try
        {
            ServiceAgent.storage.storeConfig(this, false);
        }
        catch (IOException e)
        {
            CMActivator.log.logError(Text.CM_IOEXCEPTION_WHILE_SETTING_BUNDLE_LOCATION, e);
        }

    }


    /**
     * Gets the location of the Bundle object with which this Configuration object is associated.
     * May be null for generic Configuration objects.
     *
     * @return the location of the bundle object with which this Configuration object is associated.
     * @exception java.lang.IllegalStateException if the Configuration is deleted
     */
    public String getBundleLocation()
    {
        ConfigurationAdminImpl.checkConfigurationPermission();

        if (deleted)
            throw new IllegalStateException(Text.format(Text.CM_CONFIGURATION_ALREADY_DELETED_EXCEPTION, new Object[]{fPid, pid}));

        return location;
    }


    /**
     * Equality is by pid only, against any Configuration. getPid on a deleted other throws
     * IllegalStateException.
     */
    public boolean equals(Object obj)
    {
        if (obj == null || (!(obj instanceof Configuration)))
            return false;
        return ((Configuration) obj).getPid().equals(pid);
    }


    /**
     * Consistent with equals. pid is never null here because the constructor rejects it.
     */
    public int hashCode()
    {
        return pid.hashCode();
    }


    // Methods added by later spec versions; not implemented
    public long getChangeCount()
    {
        return 0;
    }


    public void addAttributes(
        ConfigurationAttribute... attributes)
        throws IOException
    {
    }


    public boolean updateIfDifferent(
        Dictionary<String, ?> properties)
        throws IOException
    {        
        return false;
    }


    public Set<ConfigurationAttribute> getAttributes()
    {
        return null;
    }


    public void removeAttributes(
        ConfigurationAttribute... attributes)
        throws IOException
    {
    }


    public Dictionary<String, Object> getProcessedProperties(
        ServiceReference<?> reference)
    {
        return null;
    }

}
