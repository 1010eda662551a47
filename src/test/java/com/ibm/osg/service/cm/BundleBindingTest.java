/*
 * Checks that a configuration bound to a bundle through that bundle's ManagedService loses the
 * binding when the bundle is uninstalled. The binding may have been made in this run, loaded again
 * after a restart, or point to a bundle that went away while Configuration Admin was stopped. Each
 * test starts from the binding made in bindToOtherBundle, where the configuration is created
 * unbound and updated before the service registers.
 */
package com.ibm.osg.service.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;

class BundleBindingTest extends FelixTestBase {

    /**
     * The installed test bundle and the configuration bound to it, both set anew before each test.
     */
    Bundle other;
    Configuration config;

    /**
     * Binds an unbound configuration to a bundle that holds only a manifest, through a
     * ManagedService that the bundle registers.
     */
    @BeforeEach
    void bindToOtherBundle() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
        manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        manifest.getMainAttributes().putValue("Bundle-SymbolicName", "other");
        manifest.getMainAttributes().putValue("Import-Package", "org.osgi.service.cm");
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        other = context.installBundle("test:other", new ByteArrayInputStream(jar.toByteArray()));
        other.start();

        // A null location leaves the configuration unbound, so the first service that registers
        // for pid p binds it to its own bundle.
        config = cm.getConfiguration("p", null);
        config.update(dict("n", 1));
        Calls ms = new Calls();
        register(other.getBundleContext(), ManagedService.class, ms, "service.pid", "p");
        // The value 1 reaching the service shows that the binding took place, and the location is
        // now the other bundle's rather than the test's.
        assertEquals(1, ms.nextValue("n"));
        assertEquals("test:other", config.getBundleLocation());
    }

    @Test
    void uninstallUnbindsTheConfiguration() throws Exception {
        other.uninstall();
        assertUnbound(config);
    }

    @Test
    void uninstallAfterRestartUnbindsTheConfiguration() throws Exception {
        // After a restart the binding is read back from storage, so it is remembered through
        // ConfigurationStorage.makeConfig rather than at registration.
        restart();
        Configuration loaded = cm.getConfiguration("p", null);
        assertEquals("test:other", loaded.getBundleLocation());
        context.getBundle("test:other").uninstall();
        assertUnbound(loaded);
    }

    private static void assertUnbound(Configuration config) throws Exception {
        // The unbinding runs on bundle event delivery, which may lag behind uninstall, so the
        // check polls up to 50 times at 100 ms, about five seconds, before it asserts.
        for (int i = 0; i < 50 && config.getBundleLocation() != null; i++) {
            Thread.sleep(100);
        }
        assertNull(config.getBundleLocation());
    }

    @Test
    void bindingToAnUninstalledBundleIsDroppedAtStart() throws Exception {
        // The bundle is uninstalled while Configuration Admin is stopped, so no listener sees the
        // event, and the stale binding has to be dropped when the storage loads again and finds no
        // bundle at test:other.
        cmBundle.stop();
        other.uninstall();
        cmBundle.start();
        cm = context.getService(context.getServiceReference(ConfigurationAdmin.class));
        assertNull(cm.getConfiguration("p", null).getBundleLocation());
    }
}
