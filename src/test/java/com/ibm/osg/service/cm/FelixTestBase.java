package com.ibm.osg.service.cm;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.prefs.BackingStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Runs the bundle in an embedded Felix with Felix Preferences, a storage folder for each test.
 */
abstract class FelixTestBase {

    /**
     * JUnit gives each test a fresh folder; restart() reuses it, so what the bundle saved is read
     * back by the next framework.
     */
    @TempDir
    File storage;

    Framework framework;
    // The system bundle's context, from which the tests register their services
    BundleContext context;
    Bundle cmBundle;
    ConfigurationAdmin cm;

    private final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private PrintStream systemErr;

    @BeforeEach
    void setUp() throws Exception {
        systemErr = System.err;
        // Autoflush is on, so log() sees what the bundle wrote to System.err without an explicit
        // flush.
        System.setErr(new PrintStream(err, true));
        launch(storage, true);
    }

    @AfterEach
    void tearDown() throws Exception {
        // The framework is stopped before System.err is restored, so output written while stopping
        // is still captured.
        framework.stop();
        framework.waitForStop(10000);
        System.setErr(systemErr);
    }

    /**
     * Starts a framework on the storage folder, with the PreferencesService when asked, and this bundle.
     */
    void launch(File folder, boolean prefs) throws Exception {
        Map<String, String> config = new HashMap<>();
        config.put(Constants.FRAMEWORK_STORAGE, folder.getPath());
        // The system bundle exports the test's own ConfigurationAdmin API, so the bundle and the
        // test see the same classes and cm can hold the service.
        config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.cm;version=1.6.1");
        framework = new FrameworkFactory().newFramework(config);
        framework.start();
        context = framework.getBundleContext();
        // Installed either way, as it exports the Preferences API; started, it registers the service
        Bundle prefsBundle = context.installBundle(BackingStore.class.getProtectionDomain().getCodeSource().getLocation().toString());
        if (prefs) {
            prefsBundle.start();
        }
        // Installs the built classes in place; the path is relative to the working directory, so
        // the classes must be built first.
        cmBundle = context.installBundle("reference:file:target/classes");
        cmBundle.start();
        cm = context.getService(context.getServiceReference(ConfigurationAdmin.class));
    }

    /**
     * Stops the framework, which stops the bundle, and starts it again on the same storage folder.
     */
    void restart() throws Exception {
        framework.stop();
        framework.waitForStop(10000);
        // Same storage folder with preferences started, so configurations saved before the stop
        // are loaded again.
        launch(storage, true);
    }

    String log() {
        return err.toString();
    }

    static Hashtable<String, Object> dict(Object... keysAndValues) {
        Hashtable<String, Object> d = new Hashtable<>();
        // Takes key/value pairs: an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            d.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return d;
    }

    ServiceRegistration<?> register(BundleContext bc, Class<?> type, Object service, Object... properties) {
        return bc.registerService(type.getName(), service, dict(properties));
    }

    /**
     * Records the calls that the bundle makes on a test's ManagedService, ManagedServiceFactory or
     * ConfigurationListener: the properties, "none" for updated(null), "deleted <pid>", and
     * "<type> <factory pid> <pid>" for an event.
     */
    static class Calls implements ManagedService, ManagedServiceFactory, ConfigurationListener {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        public void updated(Dictionary<String, ?> props) {
            // A LinkedBlockingQueue rejects null, so updated(null) is recorded as "none".
            queue.add(props == null ? "none" : props);
        }

        public void updated(String pid, Dictionary<String, ?> props) {
            queue.add(props);
        }

        public void deleted(String pid) {
            queue.add("deleted " + pid);
        }

        public void configurationEvent(ConfigurationEvent event) {
            queue.add(event.getType() + " " + event.getFactoryPid() + " " + event.getPid());
        }

        public String getName() {
            return "calls";
        }

        Object next() throws InterruptedException {
            // Waits up to five seconds, as calls may come from the bundle's own threads.
            Object call = queue.poll(5, SECONDS);
            assertNotNull(call, "no call arrived");
            return call;
        }

        Object nextValue(String key) throws InterruptedException {
            // Throws ClassCastException if the next call is a string record such as "none" or an
            // event.
            return ((Dictionary<?, ?>) next()).get(key);
        }

        void none() throws InterruptedException {
            // Passes if nothing arrives within 300 ms; a call arriving later is not caught.
            assertNull(queue.poll(300, MILLISECONDS));
        }
    }
}
