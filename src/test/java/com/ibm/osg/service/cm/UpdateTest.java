/*
 * Checks how Configuration.update treats its input: key case, the service.pid and
 * service.factoryPid entries it adds, properties it refuses, and its no-argument and null forms.
 * copy() turns the returned Dictionary into a Hashtable so that assertEquals can compare it with
 * one built by dict().
 */
package com.ibm.osg.service.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;

class UpdateTest extends FelixTestBase {

    @Test
    void updateKeepsKeyCaseAndAddsThePids() throws Exception {
        Configuration c = cm.createFactoryConfiguration("f");
        c.update(dict("port", 80));
        Dictionary<String, Object> props = c.getProperties();
        // Lookup by PORT finds the value stored as port, while the key enumeration still shows the
        // original lower-case spelling.
        assertEquals(80, props.get("PORT"));
        assertEquals(c.getPid(), props.get("service.pid"));
        assertEquals("f", props.get("service.factoryPid"));
        assertTrue(Collections.list(props.keys()).contains("port"));
    }

    @Test
    void updateRejectsBadPropertiesAndLeavesTheConfiguration() throws Exception {
        Configuration c = cm.getConfiguration("p");
        c.update(dict("a", 1));
        Hashtable<Object, Object> nonStringKey = new Hashtable<>();
        nonStringKey.put(1, "x");
        // Keys that differ only in case, a non-String key and a value of an unsupported type each
        // throw IllegalArgumentException, and the stored a=1 must be unchanged afterwards.
        assertThrows(IllegalArgumentException.class, () -> c.update(dict("a", 2, "A", 3)));
        assertThrows(IllegalArgumentException.class, () -> c.update((Dictionary) nonStringKey));
        assertThrows(IllegalArgumentException.class, () -> c.update(dict("o", new Object())));
        assertEquals(dict("a", 1, "service.pid", "p"), copy(c.getProperties()));
    }

    @Test
    void updateWithoutPropertiesKeepsThemAndNullLeavesThePids() throws Exception {
        Configuration c = cm.createFactoryConfiguration("f");
        c.update(dict("a", 1));
        // update() with no argument keeps the stored properties, while update(null) clears them
        // down to the two pid entries.
        c.update();
        assertEquals(1, c.getProperties().get("a"));
        c.update(null);
        assertEquals(dict("service.pid", c.getPid(), "service.factoryPid", "f"), copy(c.getProperties()));
    }

    /**
     * Copies entry by entry, so the comparison does not depend on the class that getProperties
     * returns.
     */
    static Hashtable<String, Object> copy(Dictionary<String, Object> d) {
        Hashtable<String, Object> h = new Hashtable<>();
        for (String key : Collections.list(d.keys())) {
            h.put(key, d.get(key));
        }
        return h;
    }
}
