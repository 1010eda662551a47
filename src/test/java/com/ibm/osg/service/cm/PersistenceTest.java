/*
 * Checks that configurations written through ConfigurationAdmin come back unchanged after
 * restart() stops the framework and launches it again on the same storage folder. Each test writes
 * through cm, restarts, and compares the text() rendering of the reloaded properties with that of
 * the expected dictionary, so both the value and the Java type of each property must match.
 * number() reads the trailing counter of a generated factory pid to check that pid generation
 * continues past earlier pids after the reload.
 */
package com.ibm.osg.service.cm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ManagedService;

class PersistenceTest extends FelixTestBase {

    @Test
    void everyValueTypeSurvivesARestart() throws Exception {
        // Covers scalars, wrapper and primitive arrays and a Vector; text() tells int[] from
        // Integer[], so each array's element type must be restored as well.
        Hashtable<String, Object> all = dict("string", "s", "integer", 1, "long", 2L, "float", 3.5f,
            "double", 4.5d, "byte", (byte) 5, "short", (short) 6, "character", 'c', "boolean", true,
            "strings", new String[]{"x", "y"}, "integers", new Integer[]{7, 8}, "booleans", new Boolean[]{false},
            "ints", new int[]{1, 2}, "longs", new long[]{3}, "shorts", new short[]{4}, "chars", new char[]{'d'},
            "bytes", new byte[]{9, 10}, "bools", new boolean[]{true, false}, "doubles", new double[]{1.5},
            "floats", new float[]{2.5f}, "vector", new Vector<>(Arrays.asList("v", "w")));
        cm.getConfiguration("p").update(all);
        Configuration factory = cm.createFactoryConfiguration("f.Array");
        factory.update(dict("x", 1));
        restart();

        // The reloaded properties also carry service.pid, so it is added to the expected set
        // before comparing.
        all.put("service.pid", "p");
        assertEquals(text(all), text(cm.getConfiguration("p").getProperties()));
        // Only one configuration has this factory pid at this point, so the first match is the one
        // created before the restart.
        Configuration back = cm.listConfigurations("(service.factoryPid=f.Array)")[0];
        assertEquals(text(dict("x", 1, "service.pid", factory.getPid(), "service.factoryPid", "f.Array")), text(back.getProperties()));
        // A pid made after the restart must carry a larger counter than the earlier one, e.g. if
        // the first ended in _0 the new one must end in 1 or more.
        String next = cm.createFactoryConfiguration("f.Array").getPid();
        assertTrue(number(next) > number(factory.getPid()), next);
    }

    @Test
    void removedShrunkAndRetypedValuesStayThatWayAfterARestart() throws Exception {
        Configuration c = cm.getConfiguration("p");
        c.update(dict("keep", "k", "gone", "g", "retyped", "text", "strings", new String[]{"a", "b", "c"},
            "gone.strings", new String[]{"x"}, "ints", new int[]{1, 2, 3}, "gone.ints", new int[]{4},
            "vector", new Vector<>(Arrays.asList(1, 2, 3)), "gone.vector", new Vector<>(Arrays.asList(5)),
            "array.retyped", new int[]{1}, "recased", "x"));
        // Drops the gone keys, shrinks the arrays and the Vector, changes value types, and writes
        // recased as RECASED; after the restart only these entries may remain.
        Hashtable<String, Object> now = dict("keep", "k", "retyped", 5, "RECASED", "y", "strings", new String[]{"q"},
            "ints", new int[]{7}, "vector", new Vector<>(Arrays.asList(4)), "array.retyped", new String[]{"z"});
        c.update(now);
        restart();

        now.put("service.pid", "p");
        assertEquals(text(now), text(cm.getConfiguration("p").getProperties()));
    }

    @Test
    void deletesAndLocationsSurviveARestart() throws Exception {
        // A pid deleted and then written again must reload with only its newer property c, none of
        // a, b or arr.
        Configuration deleted = cm.getConfiguration("deleted");
        deleted.update(dict("a", "1", "b", "2", "arr", new String[]{"x"}));
        deleted.delete();
        cm.getConfiguration("deleted").update(dict("c", "3"));

        cm.getConfiguration("unbound").setBundleLocation(null);

        Configuration moved = cm.getConfiguration("moved");
        moved.update(dict("a", "1", "b", "2"));
        // This second update removes b, so only a should reload.
        moved.update(dict("a", "1"));
        register(context, ManagedService.class, new Calls(), "service.pid", "moved");
        moved.setBundleLocation("x");
        restart();

        assertEquals(text(dict("c", "3", "service.pid", "deleted")), text(cm.getConfiguration("deleted").getProperties()));
        // The location argument only applies to a newly created configuration, so a null location
        // here shows that the never-updated unbound entry was kept with its cleared location.
        assertNull(cm.getConfiguration("unbound", "ignored").getBundleLocation());
        Configuration back = cm.getConfiguration("moved", "ignored");
        assertEquals("x", back.getBundleLocation());
        assertEquals(text(dict("a", "1", "service.pid", "moved")), text(back.getProperties()));
    }

    /**
     * The properties sorted by key, with arrays and their element types written out.
     */
    static String text(Dictionary<String, ?> d) {
        Map<String, String> sorted = new TreeMap<>();
        for (String key : Collections.list(d.keys())) {
            Object v = d.get(key);
            // Arrays are wrapped in an Object[] so deepToString also prints primitive arrays,
            // prefixed with the array type, e.g. int[]{1, 2} gives int[][[1, 2]].
            String s = v.getClass().isArray() ? v.getClass().getSimpleName() + Arrays.deepToString(new Object[]{v}) : v.toString();
            // The simple class name is appended so that, e.g., 1 as Integer and 1L as Long give
            // different text.
            sorted.put(key, s + " " + v.getClass().getSimpleName());
        }
        // TreeMap orders by key, so the text does not depend on the dictionary's enumeration
        // order.
        return sorted.toString();
    }

    static long number(String generatedPid) {
        // Parses the digits after the last underscore, e.g. a pid ending in _12 gives 12; with no
        // underscore the whole pid is parsed.
        return Long.parseLong(generatedPid.substring(generatedPid.lastIndexOf('_') + 1));
    }
}
