/*
 * Checks what CMEventManager delivers on its own thread: the order of updates to a ManagedService,
 * binding again after a delete, and refusal of a service at another location. It also covers
 * failing callbacks, factory updates and deletes, ConfigurationPlugin ranking and targeting, and
 * ConfigurationListener events. Each check reads what a test service received rather than what a
 * call returned.
 */
package com.ibm.osg.service.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Dictionary;

import org.junit.jupiter.api.Test;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ConfigurationPlugin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

class DeliveryTest extends FelixTestBase {

    @Test
    void managedServiceGetsEveryUpdateInOrder() throws Exception {
        Calls ms = new Calls();
        ServiceRegistration<?> reg = register(context, ManagedService.class, ms, "service.pid", "p");
        // A service that registers before any configuration exists is first told it has none,
        // which arrives as a CMEvent with null props and is seen as "none".
        assertEquals("none", ms.next());
        Configuration c = cm.getConfiguration("p");
        // Both updates are queued and delivered in the order they were added, so 1 arrives before
        // 2.
        c.update(dict("n", 1));
        c.update(dict("n", 2));
        assertEquals(1, ms.nextValue("n"));
        assertEquals(2, ms.nextValue("n"));
        // Once the service is unregistered it is no longer tracked, so the update to 3 reaches
        // nobody.
        reg.unregister();
        c.update(dict("n", 3));
        ms.none();
    }

    @Test
    void managedServiceIsBoundAgainAfterDeleteAndCreate() throws Exception {
        Calls ms = new Calls();
        register(context, ManagedService.class, ms, "service.pid", "p");
        assertEquals("none", ms.next());
        // For a ManagedService, a delete is delivered as updated(null), seen again as "none", and
        // a new configuration for p then reaches the same service.
        cm.getConfiguration("p").delete();
        assertEquals("none", ms.next());
        cm.getConfiguration("p").update(dict("n", 4));
        assertEquals(4, ms.nextValue("n"));
    }

    @Test
    void managedServiceOfAnotherLocationIsNotBound() throws Exception {
        // The configuration is bound to "elsewhere", so the test bundle's service for p gets
        // nothing and a warning about the forgery is logged.
        cm.getConfiguration("p", "elsewhere").update(dict("n", 1));
        Calls ms = new Calls();
        register(context, ManagedService.class, ms, "service.pid", "p");
        ms.none();
        assertTrue(log().contains("forgery"), log());
    }

    @Test
    void failingServiceDoesNotStopLaterDeliveries() throws Exception {
        // deliver catches any Throwable from a callback and logs CM_ERROR_WHILE_CALLING_BACK_MSF,
        // so the event for p is still delivered after the broken one.
        register(context, ManagedService.class, (ManagedService) props -> {
            throw new IllegalStateException("broken");
        }, "service.pid", "broken");
        Calls ms = new Calls();
        register(context, ManagedService.class, ms, "service.pid", "p");
        cm.getConfiguration("broken").update(dict("n", 1));
        cm.getConfiguration("p").update(dict("n", 2));
        assertEquals("none", ms.next());
        assertEquals(2, ms.nextValue("n"));
        assertTrue(log().contains("An error occurred while calling back"), log());
    }

    @Test
    void factoryGetsItsConfigurationsAndDeletes() throws Exception {
        Configuration before = cm.createFactoryConfiguration("f");
        before.update(dict("n", 1));
        Calls msf = new Calls();
        register(context, ManagedServiceFactory.class, msf, "service.pid", "f");
        // A factory that registers after its configuration was updated receives that configuration
        // at registration.
        assertEquals(1, msf.nextValue("n"));
        Configuration after = cm.createFactoryConfiguration("f");
        after.update(dict("n", 2));
        // The properties given to the factory carry the generated pid under service.pid.
        assertEquals(after.getPid(), msf.nextValue("service.pid"));
        String pid = after.getPid();
        after.delete();
        // A delete calls msf.deleted with the pid rather than updated.
        assertEquals("deleted " + pid, msf.next());
    }

    @Test
    void pluginsRunByRankingAndTarget() throws Exception {
        // Trace for n: it starts as "", the plugin ranked 1 appends "a" and the one ranked 2
        // appends "b", giving "ab". The plugin at -1 and the one targeting other.pid leave no
        // mark, and the one at 3 throws and is logged without stopping the rest. Every plugin's
        // change of service.pid is undone, so it stays "p".
        register(context, ConfigurationPlugin.class, append("b"), "service.cmRanking", 2);
        register(context, ConfigurationPlugin.class, append("a"), "service.cmRanking", 1);
        register(context, ConfigurationPlugin.class, append("low"), "service.cmRanking", -1);
        register(context, ConfigurationPlugin.class, append("other"), "cm.target", "other.pid");
        register(context, ConfigurationPlugin.class, (ConfigurationPlugin) (ref, props) -> {
            throw new IllegalStateException("broken plugin");
        }, "service.cmRanking", 3);
        Calls seen = new Calls();
        // Ranked 2000, this plugin records the properties after the others have run, so it sees
        // "ab".
        register(context, ConfigurationPlugin.class, (ConfigurationPlugin) (ref, props) -> seen.updated(props),
            "service.cmRanking", 2000);
        Calls ms = new Calls();
        register(context, ManagedService.class, ms, "service.pid", "p");
        assertEquals("none", ms.next());

        Configuration c = cm.getConfiguration("p");
        c.update(dict("n", ""));
        Dictionary<?, ?> delivered = (Dictionary<?, ?>) ms.next();
        assertEquals("ab", delivered.get("n"));
        assertEquals("p", delivered.get("service.pid"));
        // getProperties afterwards also returns "ab".
        assertEquals("ab", c.getProperties().get("n"));
        assertEquals("ab", seen.nextValue("n"));
        assertTrue(log().contains("A ConfigurationPlugin failed"), log());
    }

    @Test
    void pluginTargetsAFactoryByItsFactoryPid() throws Exception {
        // cm.target names a factory by its factory pid, so the plugin runs for a generated pid of
        // f and turns "" into "t".
        register(context, ConfigurationPlugin.class, append("t"), "cm.target", "f");
        Calls msf = new Calls();
        register(context, ManagedServiceFactory.class, msf, "service.pid", "f");
        cm.createFactoryConfiguration("f").update(dict("n", ""));
        assertEquals("t", msf.nextValue("n"));
    }

    @Test
    void listenerGetsUpdatedAndDeletedEvents() throws Exception {
        Calls listener = new Calls();
        register(context, ConfigurationListener.class, listener);
        Configuration c = cm.createFactoryConfiguration("f");
        String pid = c.getPid();
        c.update(dict("n", 1));
        c.delete();
        // The listener gets CM_UPDATED and then CM_DELETED, each naming the factory pid f and the
        // generated pid.
        assertEquals(ConfigurationEvent.CM_UPDATED + " f " + pid, listener.next());
        assertEquals(ConfigurationEvent.CM_DELETED + " f " + pid, listener.next());
    }

    /**
     * A plugin that appends its text to "n", tries to change the pid, and is seen by its text.
     */
    static ConfigurationPlugin append(String text) {
        // Each call changes the dictionary it is given, and the service.pid change shows whether
        // the pid survives the plugins.
        return (ref, props) -> {
            props.put("n", props.get("n") + text);
            props.put("service.pid", "changed");
        };
    }
}
