/*
 * Exercises the registered ConfigurationAdmin service: it is registered again after a stop and
 * start, and a start without the PreferencesService fails. The tests also cover location binding
 * by getConfiguration, generated factory pids, copies of properties, filtered listing, deletion
 * and logged messages. Each test works through the cm service and the test bundle's context.
 */
package com.ibm.osg.service.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Dictionary;

import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

class ConfigurationAdminTest extends FelixTestBase {

    @Test
    void startRegistersTheServiceAgainAfterStop() throws Exception {
        // CMActivator.stop unregisters the service first, so no reference is left until start
        // registers a new ServiceFactory.
        cmBundle.stop();
        assertNull(context.getServiceReference(ConfigurationAdmin.class));
        cmBundle.start();
        cm = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        assertEquals("p", cm.getConfiguration("p").getPid());
    }

    @Test
    void startFailsWithoutPreferencesService() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
        // Without a PreferencesService, start logs CM_ERROR_GETTING_PREFS_SERVICE and throws
        // BundleException, so the launch fails and the log holds that message's text.
        assertThrows(BundleException.class, () -> launch(new File(storage, "noprefs"), false));
        assertTrue(log().contains("Error getting the Persistence Manager."));
    }

    @Test
    void getConfigurationBindsToCallerOrGivenLocation() throws Exception {
        Configuration c = cm.getConfiguration("p");
        // A second call for the same pid from the same caller returns the cached configuration,
        // and a configuration that was never updated has null properties.
        assertEquals(c, cm.getConfiguration("p"));
        assertNull(c.getProperties());
        // The one-argument form binds to the calling bundle's location, read through GetLocation.
        assertEquals(context.getBundle().getLocation(), c.getBundleLocation());
        // The two-argument form binds to the given location, and a null location leaves the
        // configuration unbound.
        assertEquals("loc", cm.getConfiguration("q", "loc").getBundleLocation());
        assertNull(cm.getConfiguration("r", null).getBundleLocation());
    }

    @Test
    void factoryConfigurationsGetGeneratedPids() throws Exception {
        // Each call gets a fresh pid from getNextPID. The form without a location binds to the
        // caller, while the form given null stays unbound.
        Configuration a = cm.createFactoryConfiguration("f");
        Configuration b = cm.createFactoryConfiguration("f", null);
        assertTrue(a.getPid().startsWith("CM_GENERATED_PID_f_"), a.getPid());
        assertNotEquals(a.getPid(), b.getPid());
        assertEquals("f", b.getFactoryPid());
        assertNull(b.getBundleLocation());
    }

    @Test
    void readingGivesACopyAndTheLocation() throws Exception {
        Configuration c = cm.getConfiguration("p");
        c.update(dict("a", "1"));
        // getProperties hands out a copy, so changing it leaves the stored value at "1".
        Dictionary<String, Object> copy = c.getProperties();
        copy.put("a", "changed");
        assertEquals("1", c.getProperties().get("a"));
        assertEquals("p", c.getPid());
        assertNull(c.getFactoryPid());
        c.setBundleLocation("elsewhere");
        assertEquals("elsewhere", c.getBundleLocation());
    }

    @Test
    void listConfigurationsFiltersTheUpdatedOnes() throws Exception {
        cm.getConfiguration("a").update(dict("color", "red"));
        cm.getConfiguration("b").update(dict("color", "blue"));
        // A configuration that was never updated has null props, so listConfigurations skips it,
        // and the null filter counts only a and b.
        cm.getConfiguration("never.updated");
        Configuration[] red = cm.listConfigurations("(color=red)");
        assertEquals(1, red.length);
        assertEquals("a", red[0].getPid());
        assertEquals(2, cm.listConfigurations(null).length);
        // When nothing matches, listConfigurations returns null rather than an empty array, and
        // the unbalanced filter makes bc.createFilter throw.
        assertNull(cm.listConfigurations("(color=green)"));
        assertThrows(InvalidSyntaxException.class, () -> cm.listConfigurations("(color=red"));
    }

    @Test
    void deleteRemovesTheConfigurationOnce() throws Exception {
        Configuration c = cm.getConfiguration("p");
        c.update(dict("a", "1"));
        c.delete();
        // After the delete nothing is listed, and getConfiguration creates a new configuration for
        // p with null properties.
        assertNull(cm.listConfigurations(null));
        assertNull(cm.getConfiguration("p").getProperties());
        // The deleted instance refuses both a second delete and an update with
        // IllegalStateException.
        assertThrows(IllegalStateException.class, c::delete);
        assertThrows(IllegalStateException.class, () -> c.update(dict("a", "2")));
    }

    @Test
    void logMessagesComeFromTheResourceBundle() throws Exception {
        Configuration c = cm.createFactoryConfiguration("f");
        // A generated factory pid cannot be used as a ManagedService pid, and the logged warning
        // names that pid.
        register(context, org.osgi.service.cm.ManagedService.class, new Calls(), "service.pid", c.getPid());
        assertTrue(log().contains("A ManagedService cannot register with the pid " + c.getPid() + ", which"), log());
    }
}
