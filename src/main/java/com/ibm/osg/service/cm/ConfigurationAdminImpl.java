package com.ibm.osg.service.cm;

import com.ibm.osg.security.action.GetLocation;

import java.io.IOException;
import java.security.AccessController;
import java.util.Enumeration;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationPermission;

/**
 * The ConfigurationAdmin service as one calling bundle sees it: getConfiguration(pid) and
 * createFactoryConfiguration(factoryPid) bind to that bundle's location.
 */
public class ConfigurationAdminImpl implements ConfigurationAdmin
{

    // The BundleContext of this bundle
    private BundleContext bc;
    // The bundle that got this service
    private Bundle caller;


    ConfigurationAdminImpl(BundleContext bc, Bundle caller)
    {
        this.bc = bc;
        this.caller = caller;
    }


    /**
     * Checks that the caller may configure any configuration, when a SecurityManager is installed.
     */
    static void checkConfigurationPermission()
    {
        // The check is for ("*", CONFIGURE), which covers any location; with no SecurityManager
        // nothing is checked.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null)
            sm.checkPermission(new ConfigurationPermission("*", ConfigurationPermission.CONFIGURE));
    }


    private String callerLocation()
    {
        // doPrivileged limits the check to this bundle's permissions, not those of the calling
        // code on the stack.
        return (String) AccessController.doPrivileged(new GetLocation(caller));
    }


    /**
     * Creates, caches and stores a configuration, and binds it to a registered service that
     * waits for it.
     */
    private Configuration newConfiguration(String fPid, String pid, String location)
        throws IOException
    {
        ConfigurationImpl ci = new ConfigurationImpl(fPid, pid, location);
        // Cached and stored before searchForService may hand it to a waiting service.
        ServiceAgent.storage.storeConfig(ci, true);
        ServiceAgent.searchForService(ci);
        return ci;
    }


    public Configuration createFactoryConfiguration(String factoryPid)
        throws IOException
    {
        // No permission check, because the configuration is bound to the caller itself.
        return newConfiguration(factoryPid, ServiceAgent.storage.getNextPID(factoryPid), callerLocation());
    }


    public Configuration createFactoryConfiguration(String factoryPid, String location)
        throws IOException
    {
        // Choosing the location, null included, needs the permission.
        checkConfigurationPermission();
        return newConfiguration(factoryPid, ServiceAgent.storage.getNextPID(factoryPid), location);
    }


    public Configuration getConfiguration(String pid)
        throws IOException
    {
        String location = callerLocation();
        // Locked so two calls for one pid cannot both create it or both bind it.
        synchronized (ServiceAgent.storage)
        {
            ConfigurationImpl ci = ServiceAgent.storage.getConfig(pid);
            if (ci == null)
                return newConfiguration(null, pid, location);

            if (ci.location == null)
            {
                // An unbound configuration is bound to the caller
                ci.location = location;
                // Stored so the new binding survives a restart.
                ServiceAgent.storage.storeConfig(ci, false);
            }
            else if (!ci.location.equals(location))
            {
                // Reaching a configuration bound to another location needs the permission; the
                // check throws SecurityException when it is denied.
                checkConfigurationPermission();
            }
            return ci;
        }
    }


    public Configuration getConfiguration(String pid, String location)
        throws IOException
    {
        checkConfigurationPermission();
        synchronized (ServiceAgent.storage)
        {
            ConfigurationImpl ci = ServiceAgent.storage.getConfig(pid);
            // An existing configuration is returned as it is, and the given location is then
            // ignored.
            if (ci != null)
                return ci;
            // A null location leaves it unbound, until a service registers for it
            return newConfiguration(null, pid, location);
        }
    }


    /**
     * Returns the configurations with properties that match the filter, all of them for a null
     * filter, or null when none match.
     */
    public Configuration[] listConfigurations(String filter)
        throws IOException, InvalidSyntaxException
    {
        // A malformed filter throws InvalidSyntaxException before any configuration is read.
        Filter f = (filter == null) ? null : bc.createFilter(filter);
        Vector found = new Vector();
        Enumeration pids = ServiceAgent.storage.listAllConfigs();
        while (pids.hasMoreElements())
        {
            ConfigurationImpl ci = ServiceAgent.storage.getConfig((String) pids.nextElement());
            // Configurations never updated have null props and are left out, as is a pid whose
            // configuration getConfig no longer returns.
            if ((ci != null) && (ci.props != null) && ((f == null) || f.match(ci.props)))
                found.addElement(ci);
        }
        // Returns null, not an empty array, when nothing matches.
        if (found.isEmpty())
            return null;
        Configuration[] configs = new Configuration[found.size()];
        found.copyInto(configs);
        return configs;
    }


    // Methods added by later spec versions; not implemented
    public Configuration getFactoryConfiguration(String factoryPid, String name, String location)
        throws IOException
    {
        return null;
    }


    public Configuration getFactoryConfiguration(String factoryPid, String name)
        throws IOException
    {
        return null;
    }
}
