/*
 * Persists configurations through the OSGi PreferencesService and caches them in static tables,
 * one keyed by pid and one keyed by factory pid. The constructor obtains three preference roots
 * and calls load, which rebuilds each stored configuration with makeConfig and makeProps.
 * storeConfig and deleteConfig write or remove the matching node and keep the tables in step, and
 * getNextPID hands out pids from a counter kept in the system preferences. Values are split into
 * typed child nodes by put, putArray and putVector and read back from that same layout, so the
 * write and read sides must change together. close flushes and drops all state and must be the
 * last call; a new instance rebuilds the static tables.
 */
package com.ibm.osg.service.cm;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.Constants;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.osgi.service.prefs.PreferencesService;

public class ConfigurationStorage {
    /**
     * Every loaded or cached configuration, standalone or factory, keyed by pid. It is static and
     * so shared by all instances, and it serves as the lock for its own access.
     */
    private static Hashtable configs;
    /**
     * Maps a factory pid to a Vector of that factory's ConfigurationImpl objects; each of these is
     * also present in configs.
     */
    private static Hashtable configsF;
    /**
     * Pids of factory configurations known here: added by getNextPID and load, removed by
     * deleteConfig.
     */
    protected static Vector generatedPIDS;
    protected static final String GEN_PID = "CM_GENERATED_PID_";
    /**
     * Key in the system preferences holding the last id returned by getNextId.
     */
    private static final String NEXT_PID = "NEXT_PID";
    /**
     * Default read when NEXT_PID is absent, so the first generated id is 1.
     */
    private static final long FIRST_PID = 0L;
    /**
     * User-preferences root whose children are standalone configurations, one node per pid.
     */
    private static final String MSPID_ROOT = "MSPid";
    /**
     * User-preferences root laid out as <factory pid>/<pid>, one grandchild per factory
     * configuration.
     */
    private static final String MSFPID_ROOT = "MSFPid";
    private static final String CM_FPID_PROP = "FPid";
    private static final String CM_LOCATION = "Location";
    /**
     * Base key for array and Vector elements: key0, key1, ... for array slots, and plain key
     * inside each Vector item.
     */
    private static final String CM_AV_KEY = "key";
    /**
     * Node name and class hint for a null Vector element.
     */
    private static final String NULL_NODE = "NULL";
    static final String BOUND_BUNDLE_ID = "service.boundBundleID";
    /**
     * Child node names for boxed scalar values. When reading, these are matched by substring
     * against node names.
     */
    private static final String STRING_NODE = "String";
    private static final String INTEGER_NODE = "Integer";
    private static final String LONG_NODE = "Long";
    private static final String FLOAT_NODE = "Float";
    private static final String DOUBLE_NODE = "Double";
    private static final String BYTE_NODE = "Byte";
    private static final String SHORT_NODE = "Short";
    private static final String CHARACTER_NODE = "Character";
    private static final String BOOLEAN_NODE = "Boolean";
    private static final String VECTOR_NODE = "Vector";
    private static final String ARRAY_NODE = "Array";
    /**
     * Child node names for primitive arrays, written only beneath Array/<name>.
     */
    private static final String PR_LONG_NODE = "long";
    private static final String PR_INT_NODE = "int";
    private static final String PR_SHORT_NODE = "short";
    private static final String PR_CHAR_NODE = "char";
    private static final String PR_BYTE_NODE = "byte";
    private static final String PR_BOOLEAN_NODE = "boolean";
    private static final String PR_DOUBLE_NODE = "double";
    private static final String PR_FLOAT_NODE = "float";
    /**
     * Classes allowed as scalar values, as Vector elements and as object-array components; they
     * are resolved into validClasses when the class loads.
     */
    private static final String[] validClassNames = {"java.lang.String",
            "java.lang.Integer", "java.lang.Long", "java.lang.Float",
            "java.lang.Double", "java.lang.Byte", "java.lang.Short",
            "java.lang.Character", "java.lang.Boolean"};
    /**
     * Component types allowed for primitive arrays; copied into validArrays.
     */
    private static final Class[] validArrayTypes = {long.class, int.class,
            short.class, char.class, byte.class, boolean.class,
            double.class, float.class};
    /**
     * Filled once by the static initializer and read only by the validation methods.
     */
    private static Vector validClasses;
    private static Vector validArrays;
    private PreferencesService preferencesService;
    /**
     * Set by the constructor and nulled by close. In this class the system root holds only the
     * NEXT_PID counter.
     */
    private Preferences CMSysRoot;
    private Preferences MSPidRoot;
    private Preferences MSFPidRoot;

    static {
        // The tables are created here and again by the constructor, because close sets them to
        // null.
        configs = new Hashtable();
        configsF = new Hashtable();
        generatedPIDS = new Vector();
        validClasses = new Vector(7);
        validArrays = new Vector(7);

        for (int i=0; i < validClassNames.length; i++) {
            try {
                // A class that cannot be loaded is logged and left out, so values of that class
                // then fail validation.
                validClasses.addElement( Class.forName(validClassNames[i]));
            } catch (ClassNotFoundException e) {
                CMActivator.log.logWarning( Text.format( Text.CM_CLASS_NOT_FOUND, new Object[]{validClassNames[i]} ), null);
            }
        }
        for (int i=0; i < validArrayTypes.length; i++) {
            validArrays.addElement( validArrayTypes[i]);
        }
    }

    /**
     * Loads the whole store before returning. It throws IOException if reading fails or if stored
     * data holds a nested Vector or Array.
     */
    ConfigurationStorage(PreferencesService preferencesService) throws IOException {
        this.preferencesService = preferencesService;

        // The roots are fetched inside doPrivileged, so the service calls are checked against this
        // code's permissions rather than the caller's.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                CMSysRoot = preferencesService.getSystemPreferences();
                MSPidRoot = preferencesService.getUserPreferences( MSPID_ROOT );
                MSFPidRoot = preferencesService.getUserPreferences( MSFPID_ROOT );
                return null;
            }
        });

        // close nulls the shared tables; an instance built after a close recreates them here.
        if (configs == null) {
            configs = new Hashtable();
        }

        if (configsF == null) {
            configsF = new Hashtable();
        }

        if (generatedPIDS == null) {
            generatedPIDS = new Vector();
        }

        // load runs only once the roots are set and the tables exist. Both of its failure kinds
        // surface as IOException, so the constructor declares a single checked exception.
        try {
            load();
        }
        catch (BackingStoreException e) {
            throw new IOException( Text.CM_ERROR_ACCESSING_PREFS_EXCEPTION + e );
        }
        catch (ConfigurationException e) {
            throw new IOException( "Error found with Configuration Data. Nested Vectors and Arrays are not allowed. " + e );
        }
    }

    /**
     * Fills the caches from the store. It first reads every node under MSPid, then each config
     * below each factory node under MSFPid; a factory config goes into configs, into its factory's
     * Vector and into generatedPIDS. A node for which makeConfig returns null is skipped.
     */
    private void load() throws BackingStoreException, ConfigurationException {
        ConfigurationImpl config = null;

        String[] pids = MSPidRoot.childrenNames();
        // configsF is locked while configs is held. No method here takes configs while holding
        // configsF.
        synchronized (configs) {
            for (int i=0; i < pids.length; i++) {

                config = makeConfig( node(MSPidRoot, pids[i]));
                if (config != null) {
                    // The cache key is the node name, which storeConfig makes equal to the pid
                    // when writing.
                    configs.put(pids[i], config);
                }
            }
            String[] fPids = MSFPidRoot.childrenNames();
            synchronized (configsF) {
                for (int i=0; i < fPids.length; i++) {
                    Preferences fNode = node( MSFPidRoot, fPids[i] );

                    String[] childPids = fNode.childrenNames();
                    // A factory node with no loadable children still gets an empty Vector entry.
                    Vector fConfigs = new Vector(childPids.length);
                    for (int j=0; j < childPids.length; j++) {

                        config = makeConfig( node( fNode, childPids[j]));
                        if (config != null) {
                            configs.put(childPids[j], config);
                            fConfigs.addElement(config);
                            // Every factory config loaded is recorded as generated, whether or not
                            // its pid carries the GEN_PID prefix.
                            generatedPIDS.addElement(config.getPid());
                        }
                    }
                    configsF.put(fPids[i], fConfigs);

                }
            }
        }
    }

    /**
     * Returns the cached configuration, or null. No store lookup happens here, so only entries put
     * by load, or by storeConfig with cache set, are found.
     */
    ConfigurationImpl getConfig(String pid) {
        ConfigurationImpl config = null;
        synchronized (configs) {
            config = (ConfigurationImpl)configs.get(pid);
        }
        return config;
    }

    /**
     * Returns the cached Vector itself, not a copy, so callers see later additions and removals.
     * Returns null for an unknown factory pid.
     */
    Vector getFConfig(String fPid) {
        Vector fConfigs = null;
        synchronized (configsF) {
            fConfigs = (Vector)configsF.get(fPid);
        }
        return fConfigs;
    }

    /**
     * The enumeration is taken under the lock, but the caller iterates it without holding the
     * lock.
     */
    Enumeration listAllConfigs() throws IOException {
        Enumeration pidEnum = null;
        synchronized (configs) {
            pidEnum = configs.keys();
        }
        return pidEnum;
    }

    /**
     * Synchronized on this instance, so two callers cannot read the same counter value. Example:
     * factory pid a.b with a stored counter of 4 gives CM_GENERATED_PID_a.b_5 and leaves 5 stored.
     */
    synchronized String getNextPID( String factoryPID ) throws IOException {
        String nextPID = GEN_PID + factoryPID + "_"
                + getNextId();
        generatedPIDS.addElement( nextPID );
        return nextPID;
    }

    /**
     * Pre-increments the counter and writes it to CMSysRoot. The write is flushed only in close.
     */
    private long getNextId() {
        long nextId;
        nextId = CMSysRoot.getLong( NEXT_PID, FIRST_PID );
        CMSysRoot.putLong( NEXT_PID, ++nextId );
        return nextId;
    }

    /**
     * Drops the config from the caches first, then from the store. Store errors are logged and not
     * rethrown, so by then the caches already no longer hold it.
     */
    protected void deleteConfig( ConfigurationImpl config ) throws IOException {
        synchronized (configs) {
            configs.remove( config.pid );
        }

        if (config.fPid != null) {
            synchronized (configsF) {
                Vector fConfigs = (Vector)configsF.get( config.fPid );
                if (fConfigs != null) {
                    fConfigs.removeElement( config );
                    // Removing the last config of a factory also removes the factory's Vector
                    // entry.
                    if (fConfigs.size() == 0) {
                        configsF.remove( config.fPid );
                    }
                }
                generatedPIDS.removeElement( config.pid );

                try {
                    // With no configs left, or no cached Vector at all, the whole factory node is
                    // removed; otherwise only <factory pid>/<pid> is removed.
                    if ((fConfigs == null) || (fConfigs.size() == 0)) {

                        removeNode( node(MSFPidRoot, config.fPid));

                    } else {
                        removeNode( node( MSFPidRoot, config.fPid + "/" + config.pid ));
                    }
                } catch (BackingStoreException e) {
                    CMActivator.log.logError( Text.CM_ERROR_ACCESSING_PREFS, e );
                }
            }
        } else {
            try {
                removeNode( node(MSPidRoot, config.pid));

            } catch (BackingStoreException e) {
                CMActivator.log.logError( Text.CM_ERROR_ACCESSING_PREFS, e );
            }
        }
    }

    /**
     * With cache set, the config is first put into both tables; the store write follows in either
     * case. makePrefs performs the write and flushes the node.
     */
    protected synchronized void storeConfig( ConfigurationImpl config, boolean cache ) throws IOException {
        if (cache) {
            synchronized (configs) {
                configs.put( config.pid, config );
            }
            if (config.fPid != null) {
                // putFactoryConfig appends without checking whether the config is already in its
                // factory's Vector.
                putFactoryConfig( config );
            }
        }

        Preferences preferences;
        // The path matches what load reads: MSPid/<pid> or MSFPid/<factory pid>/<pid>.
        if (config.fPid == null) {
            preferences = node( MSPidRoot, config.pid );

        } else {
            preferences = node( MSFPidRoot, config.fPid + "/" + config.pid );
        }

        try {
            makePrefs( preferences, config );
        }
        catch (ConfigurationException e) {
            throw new IOException( "Error found with Configuration Data. Nested Vectors and Arrays are not allowed. " + e );
        }
    }

    /**
     * Creates the factory's Vector on first use and puts it back every time, which changes nothing
     * for an existing entry.
     */
    private void putFactoryConfig(ConfigurationImpl config) {
        synchronized (configsF) {
            Vector fConfigs = (Vector)configsF.get( config.fPid );
            if (fConfigs == null) {

                fConfigs = new Vector();
            }
            fConfigs.addElement( config );
            configsF.put( config.fPid, fConfigs );

        }
    }

    /**
     * Writes the node-level keys, then the properties, then flushes the node. A flush failure is
     * logged, not thrown. A ConfigurationException from a nested Vector or Array propagates.
     */
    private void makePrefs(final Preferences prefs, ConfigurationImpl config) throws ConfigurationException {
        // The pid and factory pid are stored on the node itself, where makeConfig reads them back.
        prefs.put( Constants.SERVICE_PID, config.pid );
        if (config.fPid != null) {
            prefs.put( CM_FPID_PROP, config.fPid );
        }

        // A null location, or a negative bundle id (unbound), removes the stored one. On reload, a
        // missing bundle id reads back as -1.
        if (config.location != null) {
            prefs.put( CM_LOCATION, config.location );
        } else {
            prefs.remove( CM_LOCATION );
        }
        if (config.bundleID >= 0L) {
            prefs.putLong( BOUND_BUNDLE_ID, config.bundleID );
        } else {
            prefs.remove( BOUND_BUNDLE_ID );
        }

        // When delta properties exist, only the changes are written over the existing node, once:
        // the delta is then dropped. Otherwise the full property set is written.
        if (config.deltaProps != null) {
            Enumeration keyEnum = config.deltaProps.keys();
            Object key = null;
            Object value = null;
            while (keyEnum.hasMoreElements()) {
                key = keyEnum.nextElement();
                value = config.deltaProps.get( key );

                // The old entry goes first, so that a value of another type, or a shorter array
                // or Vector, or a key given in another case, leaves nothing of it behind. The
                // original value's class selects the typed node the key is removed from.
                Object old = config.originalProps.get( key );
                if (old != null) {
                    remove( prefs, config.originalProps.originalKey( key ), old );
                }
                // a Void.TYPE value marks a property that was removed
                if (value.equals( Void.TYPE )) {
                    continue;

                }
                put( prefs, key, value );
            }
            // The next store without a fresh delta falls through to the full-set branch below.
            config.deltaProps = null;

        } else if (config.props != null) {
            // The full set is written over the node without removing anything first, so a key
            // stored earlier but absent from props remains in the node.
            Enumeration keyEnum = config.props.keys();
            Object key = null;
            while (keyEnum.hasMoreElements()) {
                key = keyEnum.nextElement();
                put( prefs, key, config.props.get( key ) );
            }

        }
        try {
            // flush runs privileged. On failure the in-memory config is left unchanged.
            AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws BackingStoreException {
                    prefs.flush();
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            CMActivator.log.logError( Text.CM_ERROR_ACCESSING_PREFS, e.getException() );
        }
    }

    /**
     * Rebuilds one configuration from a node written by makePrefs and returns it, or null when
     * building fails.
     */
    private ConfigurationImpl makeConfig( Preferences preferences ) throws BackingStoreException, ConfigurationException {
        ConfigurationImpl config;

        String pid = preferences.get( Constants.SERVICE_PID, null);
        String fPid = preferences.get( CM_FPID_PROP, null);
        String location = preferences.get( CM_LOCATION, null);
        // DONTCAREBOUNDBUNDLEID is the default when the node has no bound bundle id.
        long bundleId = preferences.getLong( BOUND_BUNDLE_ID, ConfigurationImpl.DONTCAREBOUNDBUNDLEID );

        if ((bundleId != ConfigurationImpl.DONTCAREBOUNDBUNDLEID) && (!( BundleAgent.isBundlePresent( location )) )) {
            // A binding whose location BundleAgent does not report as present is dropped together
            // with the location, so the config is loaded unbound.
            bundleId = ConfigurationImpl.DONTCAREBOUNDBUNDLEID;
            location = null;
        }

        config = null;
        try {
            config = new ConfigurationImpl( fPid, pid, location, bundleId );

            CMHeaders headers = null;
            headers = new CMHeaders(1);
            makeProps( preferences, headers );
            // The pid and factory pid are stored as the node's own keys, not as properties
            headers.put( Constants.SERVICE_PID, pid );
            if (fPid != null) {
                headers.put( ConfigurationImpl.FACTORY_PID, fPid );
            }
            config.props = headers;
            // A kept binding is handed to BundleAgent, so it is undone when its bundle is uninstalled
            if (bundleId != ConfigurationImpl.DONTCAREBOUNDBUNDLEID) {
                BundleAgent.associateBundle2Config( config );
            }

        } catch (NullPointerException e) {
            // A NullPointerException while building is logged with the node's name. The node is
            // then deleted from the store and null is returned, which load skips.
            CMActivator.log.logWarning( Text.format( Text.CM_ERROR_NULL_PID_FROM_PREFS, new Object[]{preferences.name()} ), null);
            preferences.removeNode();
        }
        return config;
    }

    /**
     * Walks the typed child nodes and puts each value into headers. In a scalar node such as
     * Integer, each key is a property name. The same type nodes beneath Array/<name> hold
     * key0..keyN-1, and there the property name is the name of the node passed in. The method
     * recurses once per array with preferences set to Array/<name>, which is how the parent-name
     * tests below tell the two cases apart.
     */
    private CMHeaders makeProps(Preferences preferences, CMHeaders headers) throws BackingStoreException, ConfigurationException {
        String[] kids = preferences.childrenNames();
        for (int i=0; i < kids.length; i++) {
            Preferences kid = node( preferences, kids[i]);
            String[] keys = kid.keys();
            // Array is matched exactly; every other type name is matched by substring, in the
            // order of the branches.
            if (kids[i].equals( ARRAY_NODE )) {
                String[] valueKids = kid.childrenNames();
                for (int j=0; j < valueKids.length; j++) {
                    makeProps( node( kid, valueKids[j]), headers );
                }
            } else if (kids[i].indexOf( VECTOR_NODE ) > -1) {

                String[] itemKids = kid.childrenNames();
                for (int j=0; j < itemKids.length; j++) {
                    makeVectorProps( node( kid, itemKids[j]), headers );
                }
            } else if (kids[i].indexOf( STRING_NODE ) > -1) {

                String arrayName = null;
                String[] values = null;
                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    // The array length is the key count. A null element was written as key<i>null,
                    // which counts toward the length but leaves key<i> absent, so that slot reads
                    // as null. Example: {"a", null, "c"} is stored as key0, key1null and key2;
                    // three keys give slots 0..2, and slot 1 is null.
                    values = new String[keys.length];
                    for (int j=0; j < keys.length; j++) {
                        values[j] = kid.get(CM_AV_KEY + j, null);
                    }

                    headers.put( arrayName, values );
                } else {
                    // Outside an array, each key of the String node is one property.
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], kid.get( keys[j], null) );
                    }
                }
            } else if (kids[i].indexOf( INTEGER_NODE ) > -1) {

                String arrayName = null;
                Integer[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Integer[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        // The constructor parses the decimal text written by toString. Malformed
                        // text throws NumberFormatException out of makeProps.
                        values[j] = (s == null) ? null : new Integer( s );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Integer( kid.get( keys[j], null) ));
                    }
                }
            } else if (kids[i].indexOf( LONG_NODE ) > -1) {

                String arrayName = null;
                Long[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Long[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        values[j] = (s == null) ? null : new Long( s );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Long( kid.get( keys[j], null) ));
                    }
                }
            } else if (kids[i].indexOf( FLOAT_NODE ) > -1) {

                String arrayName = null;
                Float[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Float[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        values[j] = (s == null) ? null : new Float( s );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Float( kid.get( keys[j], null) ));
                    }
                }
            } else if (kids[i].indexOf( DOUBLE_NODE ) > -1) {

                String arrayName = null;
                Double[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Double[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        values[j] = (s == null) ? null : new Double( s );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Double( kid.get( keys[j], null) ));
                    }
                }
            } else if (kids[i].indexOf( BYTE_NODE ) > -1) {

                String arrayName = null;
                Byte[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Byte[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        values[j] = (s == null) ? null : new Byte( s );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Byte( kid.get( keys[j], null) ));
                    }
                }
            } else if (kids[i].indexOf( SHORT_NODE ) > -1) {

                String arrayName = null;
                Short[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Short[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        values[j] = (s == null) ? null : new Short( s );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Short( kid.get( keys[j], null) ));
                    }
                }
            } else if (kids[i].indexOf( CHARACTER_NODE ) > -1) {

                String arrayName = null;
                Character[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Character[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        // Only the first character of the stored text is kept.
                        values[j] = (s == null) ? null : new Character( s.charAt( 0) );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Character( kid.get( keys[j], null).charAt( 0) ));
                    }
                }
            } else if (kids[i].indexOf( BOOLEAN_NODE ) > -1) {

                String arrayName = null;
                Boolean[] values = null;

                if (preferences.parent().name().equals( ARRAY_NODE )) {
                    arrayName = preferences.name();
                    values = new Boolean[keys.length];
                    String s = null;
                    for (int j=0; j < keys.length; j++) {
                        s = kid.get(CM_AV_KEY + j, null);
                        // new Boolean(s) is true only for the text true, ignoring case; any other
                        // text reads as false.
                        values[j] = (s == null) ? null : new Boolean( s );
                    }

                    headers.put( arrayName, values );
                } else {
                    for (int j=0; j < keys.length; j++) {
                        headers.put( keys[j], new Boolean( kid.get( keys[j], null) ));
                    }
                }
            } else if (kids[i].indexOf( PR_INT_NODE ) > -1) {

                String arrayName = null;
                // No parent test is made: the property name is taken from this node's name. A
                // missing slot reads as 0.
                int[] values = new int[keys.length];

                arrayName = preferences.name();

                String s = null;
                for (int j=0; j < keys.length; j++) {
                    s = kid.get(CM_AV_KEY + j, null);
                    values[j] = (s == null) ? 0 : Integer.parseInt( s );
                }

                headers.put( arrayName, values );
            } else if (kids[i].indexOf( PR_LONG_NODE ) > -1) {

                String arrayName = null;
                long[] values = new long[keys.length];

                arrayName = preferences.name();

                String s = null;
                for (int j=0; j < keys.length; j++) {
                    s = kid.get(CM_AV_KEY + j, null);
                    values[j] = (s == null) ? 0L : Long.parseLong( s );
                }

                headers.put( arrayName, values );
            } else if (kids[i].indexOf( PR_CHAR_NODE ) > -1) {

                String arrayName = null;
                char[] values = new char[keys.length];

                arrayName = preferences.name();

                String s = null;
                for (int j=0; j < keys.length; j++) {
                    s = kid.get(CM_AV_KEY + j, null);
                    // A missing slot reads as a space.
                    values[j] = (s == null) ? ' ' : s.charAt( 0 );
                }

                headers.put( arrayName, values );
            } else if (kids[i].indexOf( PR_SHORT_NODE ) > -1) {

                String arrayName = null;
                short[] values = new short[keys.length];

                arrayName = preferences.name();

                String s = null;
                for (int j=0; j < keys.length; j++) {
                    s = kid.get(CM_AV_KEY + j, null);
                    values[j] = (s == null) ? 0 : Short.parseShort( s );
                }

                headers.put( arrayName, values );
            } else if (kids[i].indexOf( PR_DOUBLE_NODE ) > -1) {

                String arrayName = null;
                double[] values = new double[keys.length];

                arrayName = preferences.name();

                String s = null;
                for (int j=0; j < keys.length; j++) {
                    s = kid.get(CM_AV_KEY + j, null);
                    values[j] = (s == null) ? 0.0D : Double.parseDouble( s );
                }

                headers.put( arrayName, values );
            } else if (kids[i].indexOf( PR_FLOAT_NODE ) > -1) {

                String arrayName = null;
                float[] values = new float[keys.length];

                arrayName = preferences.name();

                String s = null;
                for (int j=0; j < keys.length; j++) {
                    s = kid.get(CM_AV_KEY + j, null);
                    values[j] = (s == null) ? 0.0F : Float.parseFloat( s );
                }

                headers.put( arrayName, values );
            } else if (kids[i].indexOf( PR_BYTE_NODE ) > -1) {

                String arrayName = null;

                arrayName = preferences.name();

                byte[] values = new byte[1];
                // A byte[] is stored as a single value under key. If that key is missing, the
                // one-byte default array is returned.
                values = kid.getByteArray( CM_AV_KEY, values );

                headers.put( arrayName, values );
            } else if (kids[i].indexOf( PR_BOOLEAN_NODE ) > -1) {

                String arrayName = null;
                boolean[] values = new boolean[keys.length];

                arrayName = preferences.name();

                for (int j=0; j < keys.length; j++) {
                    // A missing slot reads as false.
                    values[j] = kid.getBoolean(CM_AV_KEY + j, false);
                }

                headers.put( arrayName, values );

            }
        }
        return headers;
    }

    /**
     * Rebuilds one Vector from Vector/<name>. It reads n items, n being the child count, and takes
     * each item's type from the name of its first child node. An item stored as NULL becomes a
     * null element; a nested Vector or Array item aborts the load with ConfigurationException.
     */
    @SuppressWarnings({"unchecked"})
    private void makeVectorProps(Preferences preferences, CMHeaders headers) throws BackingStoreException, ConfigurationException {
        String[] numKids = preferences.childrenNames();
        Vector vector = new Vector(numKids.length);
        Preferences wrapper = null;
        Preferences item = null;
        for (int j=0; j < numKids.length; j++) {
            // Items are addressed by index, not by the listed names, matching the 0-based counter
            // that putVector uses.
            item = node( preferences, Integer.toString( j ));

            String[] itemNames = item.childrenNames();
            wrapper = node( item, itemNames[0]);
            if (itemNames[0].indexOf( STRING_NODE ) > -1) {

                vector.addElement( wrapper.get(CM_AV_KEY, null ));
            } else if (itemNames[0].indexOf( INTEGER_NODE ) > -1) {

                vector.addElement( new Integer( wrapper.get(CM_AV_KEY, null) ));
            } else if (itemNames[0].indexOf( LONG_NODE ) > -1) {

                vector.addElement( new Long( wrapper.get(CM_AV_KEY, null) ));
            } else if (itemNames[0].indexOf( FLOAT_NODE ) > -1) {

                vector.addElement( new Float( wrapper.get(CM_AV_KEY, null) ));
            } else if (itemNames[0].indexOf( DOUBLE_NODE ) > -1) {

                vector.addElement( new Double( wrapper.get(CM_AV_KEY, null) ));
            } else if (itemNames[0].indexOf( BYTE_NODE ) > -1) {

                vector.addElement( new Byte( wrapper.get(CM_AV_KEY, null) ));
            } else if (itemNames[0].indexOf( SHORT_NODE ) > -1) {

                vector.addElement( new Short( wrapper.get(CM_AV_KEY, null) ));
            } else if (itemNames[0].indexOf( CHARACTER_NODE ) > -1) {

                vector.addElement( new Character( wrapper.get(CM_AV_KEY, null).charAt(0) ));
            } else if (itemNames[0].indexOf( BOOLEAN_NODE ) > -1) {

                vector.addElement( new Boolean( wrapper.get(CM_AV_KEY, null) ));
            } else if (itemNames[0].indexOf(NULL_NODE) > -1) {

                vector.addElement( null );
            } else if (itemNames[0].indexOf(VECTOR_NODE) > -1) {

                throw new ConfigurationException(itemNames[0], "Nested Vectors are not allowed");
            } else if (itemNames[0].indexOf(ARRAY_NODE) > -1) {

                throw new ConfigurationException(itemNames[0], "Nested Arrays are not allowed");
            }

        }

        // The property name is the name of the Vector/<name> node; a stored Vector with no items
        // reads back as an empty Vector.
        headers.put( preferences.name(), vector );
    }

    /**
     * Writes one property, taking its storage type from the value itself.
     */
    private void put( Preferences preferences, Object key, Object value ) throws ConfigurationException {
        put( preferences, key, value, null );
    }

    /**
     * Chooses the layout from the value's class name, or from hint when one is given; the hint
     * lets a null element be written as "0" under the node of its intended type. Non-String keys
     * are skipped silently. A class name matching none of the branches writes nothing.
     */
    private void put( Preferences preferences, Object key, Object value, String hint ) throws ConfigurationException {
        String nodeName;
        try {

            nodeName = (String)key;
        }
        catch (ClassCastException e) {
            return;
        }
        String valueClass = hint;

        if (valueClass == null) {
            valueClass = value.getClass().getName();
        }

        // "[L" marks an object array, including an array of arrays such as [[Ljava.lang.String;,
        // which putArray rejects. Any other name containing "[" is a primitive array.
        if (valueClass.indexOf( "[L" ) > -1) {
            putArray( preferences, nodeName, (Object[])value );
        } else if (valueClass.indexOf( "[" ) > -1) {

            putArray( preferences, nodeName, value );
        } else if (valueClass.indexOf( Vector.class.getName() ) > -1) {

            putVector( preferences, nodeName, (Vector)value );
        } else if (valueClass.indexOf( String.class.getName() ) > -1) {

            // These three names are kept as node-level keys by makePrefs and restored by
            // makeConfig, so a String property with one of these names is not stored again here.
            if ((nodeName.equals( Constants.SERVICE_PID )) || (nodeName.equals( ConfigurationImpl.FACTORY_PID )) || (nodeName.equals( ConfigurationImpl.BUNDLE_LOCATION )))
                return;
            Preferences prefsNode = node( preferences, STRING_NODE );
            prefsNode.put( nodeName, (String)value );
        } else if (valueClass.indexOf( Integer.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, INTEGER_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.indexOf( Long.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, LONG_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.indexOf( Float.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, FLOAT_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.indexOf( Double.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, DOUBLE_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.indexOf( Byte.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, BYTE_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.indexOf( Short.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, SHORT_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.indexOf( Character.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, CHARACTER_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.indexOf( Boolean.class.getName() ) > -1) {

            Preferences prefsNode = node( preferences, BOOLEAN_NODE );
            prefsNode.put( nodeName, value.toString() );
        } else if (valueClass.equals( NULL_NODE )) {

            // Reached only through the NULL hint that putVector passes for a null item;
            // makeVectorProps checks this node's name, not its value.
            Preferences prefsNode = node( preferences, NULL_NODE );
            prefsNode.put( nodeName, value.toString() );
        }
    }

    /**
     * An empty object array writes nothing, so the property is absent after a reload. Otherwise
     * the layout is Array/<name>/<Type>/key<i>, one key per element, written through put with
     * key<i> as the key.
     */
    private void putArray( Preferences preferences, String name, Object[] array ) throws ConfigurationException {
        if (array.length <= 0) {
            return;
        }
        String arrayClass = array.getClass().getName();

        // The class name of an array of arrays begins with "[[".
        if (arrayClass.indexOf( "[[" ) > -1) {
            throw new ConfigurationException( arrayClass, "Nested Arrays are not allowed" );
        }

        if (arrayClass.indexOf( "java.util.Vector" ) > -1) {
            throw new ConfigurationException( arrayClass, "Array of Vectors is not allowed" );
        }

        Preferences arrayNode = node( preferences, ARRAY_NODE );
        // For a null element, the hint is the text after the first "[" of the class name. For
        // example, [Ljava.lang.Integer; gives Ljava.lang.Integer;, which put matches by substring
        // to the Integer node.
        Preferences preferredValNode = node( arrayNode, name );

        // null elements are stored under a marked key, typed by the array's component class
        for (int i=0; i < array.length; i++)
            if (array[i] == null)
                put( preferredValNode, CM_AV_KEY + i + "null", "0", arrayClass.substring( arrayClass.indexOf( "[" ) + 1) );
            else
                put( preferredValNode, CM_AV_KEY + i, array[i] );
    }

    private void putArray( Preferences preferences, String name, Object array ) {
        String arrayClass = array.getClass().getName();

        Preferences arrayNode = node( preferences, ARRAY_NODE );
        Preferences preferredValNode = node( arrayNode, name );

        String value = null;
        if (arrayClass.equals("[I")) {
            Preferences primNode = node( preferredValNode, PR_INT_NODE );
            int[] intArrayValue = (int[])array;
            for (int i=0; i < intArrayValue.length; i++) {
                value = CM_AV_KEY + i;
                primNode.putInt( value, intArrayValue[i] );
            }
            return;
        }
        if (arrayClass.equals("[J")) {
            Preferences primNode = node( preferredValNode, PR_LONG_NODE );
            long[] longArrayValue = (long[])array;
            for (int i=0; i < longArrayValue.length; i++) {
                value = CM_AV_KEY + i;
                primNode.putLong( value, longArrayValue[i] );
            }
            return;
        }
        if (arrayClass.equals("[C")) {
            Preferences primNode = node( preferredValNode, PR_CHAR_NODE );

            char[] charArrayValue = (char[])array;
            for (int i=0; i < charArrayValue.length; i++) {
                value = CM_AV_KEY + i;
                // Each char is stored as one-character text, which makeProps reads back with
                // charAt(0).
                primNode.put( value, new Character( charArrayValue[i] ).toString() );
            }
            return;
        }
        if (arrayClass.equals("[S")) {
            Preferences primNode = node( preferredValNode, PR_SHORT_NODE );
            short[] shortArrayValue = (short[])array;
            for (int i=0; i < shortArrayValue.length; i++) {
                value = CM_AV_KEY + i;
                primNode.put( value, String.valueOf( shortArrayValue[i] ));
            }
            return;
        }
        if (arrayClass.equals("[D")) {
            Preferences primNode = node( preferredValNode, PR_DOUBLE_NODE );
            double[] doubleArrayValue = (double[])array;
            for (int i=0; i < doubleArrayValue.length; i++) {
                value = CM_AV_KEY + i;
                primNode.put( value, Double.toString( doubleArrayValue[i] ));
            }
            return;
        }
        if (arrayClass.equals("[F")) {
            Preferences primNode = node( preferredValNode, PR_FLOAT_NODE );
            float[] floatArrayValue = (float[])array;
            for (int i=0; i < floatArrayValue.length; i++) {
                value = CM_AV_KEY + i;
                primNode.put( value, Float.toString( floatArrayValue[i] ));
            }

            return;

        }
        if (arrayClass.equals("[B")) {
            Preferences primNode = node( preferredValNode, PR_BYTE_NODE );
            primNode.putByteArray( CM_AV_KEY, (byte[])array );
        } else if (arrayClass.equals("[Z")) {
            Preferences primNode = node( preferredValNode, PR_BOOLEAN_NODE );
            boolean[] boolArrayValue = (boolean[])array;
            for (int i=0; i < boolArrayValue.length; i++) {
                value = CM_AV_KEY + i;
                primNode.putBoolean( value, boolArrayValue[i] );
            }
            return;
        }
    }

    /**
     * Writes each element to Vector/<name>/<i> with i counting from 0, where put stores it in a
     * typed child under key; a null element gets a NULL child instead. An empty Vector creates
     * Vector/<name> and stops, with no item nodes.
     */
    @SuppressWarnings({"unchecked"})
    private void putVector( Preferences preferences, String name, Vector vector ) throws ConfigurationException {
        Preferences vectorNode = node( preferences, VECTOR_NODE );
        Preferences vectPrefNode = node( vectorNode, name );

        if (vector.size() <= 0) {
            return;
        }
        int i = 0;

        Enumeration e = vector.elements();
        while (e.hasMoreElements()) {
            Preferences itemNode = node( vectPrefNode, Integer.toString( i++ ));

            Object item = e.nextElement();
            if (item == null)
                put( itemNode, CM_AV_KEY + "null", "0", NULL_NODE );
            else
                put( itemNode, CM_AV_KEY, item );
        }
    }

    /**
     * Removes one stored property, given its key and the value it previously had; makePrefs calls
     * this before rewriting a delta entry. Non-String keys are ignored, as in put.
     */
    private void remove( Preferences prefs, Object key, Object value )
    {
        String name;
        try {
            name = (String)key;
        }
        catch (ClassCastException e) {
            return;
        }

        // The class of the stored value picks the typed node to remove from. Classes not listed
        // here return with nothing removed.
        String className = value.getClass().getName();

        // node creates the typed node if it does not exist; the emptiness test below then removes
        // such a node again.
        Preferences typeNode = null;
        if (className.equals( String.class.getName() ))
            typeNode = node( prefs, STRING_NODE );
        else if (className.equals( Integer.class.getName() ))
            typeNode = node( prefs, INTEGER_NODE );
        else if (className.equals( Long.class.getName() ))
            typeNode = node( prefs, LONG_NODE );
        else if (className.equals( Float.class.getName() ))
            typeNode = node( prefs, FLOAT_NODE );
        else if (className.equals( Double.class.getName() ))
            typeNode = node( prefs, DOUBLE_NODE );
        else if (className.equals( Byte.class.getName() ))
            typeNode = node( prefs, BYTE_NODE );
        else if (className.equals( Short.class.getName() ))
            typeNode = node( prefs, SHORT_NODE );
        else if (className.equals( Character.class.getName() ))
            typeNode = node( prefs, CHARACTER_NODE );
        else if (className.equals( Boolean.class.getName() ))
            typeNode = node( prefs, BOOLEAN_NODE );
        else if (className.equals( Vector.class.getName() )) {
            typeNode = node( prefs, VECTOR_NODE );
        }
        else {
            // Object and primitive arrays
            if (className.indexOf( "[" ) == 0) {
                typeNode = node( prefs, ARRAY_NODE );
            }
            else {
                return;
            }
        }

        typeNode.remove( name );
        // An array or a Vector is the child node Array/<name> or Vector/<name>. Once the typed
        // node has no keys or children left it is removed too, so empty type nodes do not
        // accumulate.
        try
        {
            if (typeNode.nodeExists( name ))
                removeNode( node( typeNode, name ));
            if ((typeNode.keys().length == 0) && (typeNode.childrenNames().length == 0))
                removeNode( typeNode );
        }
        catch (BackingStoreException e) {
            CMActivator.log.logError( Text.CM_ERROR_ACCESSING_PREFS, e );
        }
    }

    /**
     * Flushes the three roots, then empties and nulls the static tables and this instance's
     * references; a flush failure is logged and the teardown continues. The tables are shared, so
     * this affects every instance; later calls that use them fail until a new instance is
     * constructed.
     */
    protected void close()
    {
        try
        {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws BackingStoreException {
                    MSPidRoot.flush();
                    MSFPidRoot.flush();
                    CMSysRoot.flush();
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            CMActivator.log.logError( Text.CM_ERROR_ACCESSING_PREFS, e.getException() );
        }
        configs.clear();
        configsF.clear();
        generatedPIDS.clear();
        configsF = null;
        configs = null;
        generatedPIDS = null;
        CMSysRoot = null;
        MSFPidRoot = null;
        MSPidRoot = null;
        preferencesService = null;
    }

    /**
     * Returns the child at a relative path, which may contain "/" as in <factory pid>/<pid>.
     * Preferences.node creates missing nodes, so this method serves both for lookup and for
     * creation.
     */
    private Preferences node(final Preferences parent, final String pid) {
        return ((Preferences) AccessController.doPrivileged(new PrivilegedAction() {

            public Object run() {
                return parent.node( pid );
            }

        }));
    }

    /**
     * The parent is flushed after the removal: Felix Preferences keeps a removed node's keys when
     * the same node is created again before its removal has been flushed. A BackingStoreException
     * is rethrown unchanged, and any other checked exception is cast to RuntimeException.
     */
    private void removeNode(final Preferences node) throws BackingStoreException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {

                public Object run() throws BackingStoreException {
                    Preferences parent = node.parent();
                    node.removeNode();
                    parent.flush();
                    return null;
                }
            });
        } catch (PrivilegedActionException e) {
            Exception ex = e.getException();

            if ((ex instanceof BackingStoreException))

                throw ((BackingStoreException)ex);

            throw ((RuntimeException)ex);
        }
    }

    /**
     * Throws at the first value whose class cannot be stored; an empty dictionary passes. The
     * message names the class of the offending value.
     */
    @SuppressWarnings({"unchecked"})
    protected static void validateProps(Dictionary properties) throws IllegalArgumentException {
        Enumeration keyEnum = null;
        Object element = null;

        keyEnum = properties.keys();
        while (keyEnum.hasMoreElements()) {
            element = properties.get( keyEnum.nextElement() );
            if (isValidElement( element )) {
                continue;
            }
            throw new IllegalArgumentException( "An element in the dictionary is an illegal class or it contains an illegal class: " + element.getClass().getName() );
        }
    }

    /**
     * A scalar must be one of validClasses; arrays and Vectors are checked element by element by
     * the helpers below.
     */
    private static boolean isValidElement(Object element) {
        boolean isValid = true;
        Class clasz = element.getClass();
        if (clasz.isPrimitive())
            isValid = false;
        else if (clasz.isArray())
            isValid = isValidArray( element );
        else if (clasz.getName().equals( "java.util.Vector" ))
            isValid = isValidVector( (Vector)element );
        else if (!(validClasses.contains( clasz ))) {
            isValid = false;
        }
        return isValid;
    }

    /**
     * Accepts an array whose component type is a listed primitive, or a listed wrapper or String
     * with no null elements; arrays of arrays and arrays of Vectors fail. Example: int[]{1, 2}
     * passes on its component type alone, while Integer[]{1, null} fails on its null element.
     */
    @SuppressWarnings({"unchecked"})
    private static boolean isValidArray(Object array) {
        boolean isValid = true;
        Class type = array.getClass().getComponentType();
        try {
            if (type.equals( Class.forName( "java.util.Vector" ) ))
                isValid = false;
            else if (type.isArray())
                isValid = false;
            else if ((!(validArrays.contains( type ))) && (!(validClasses.contains( type )))) {
                isValid = false;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException( "Vector Class Not Found" );
        }

        if (array == null) {
            return isValid;
        }
        if (!(isValid)) {
            return isValid;
        }
        // Primitive arrays cannot hold null, so only object arrays are scanned.
        if (validArrays.contains( type )) {
            return isValid;
        }

        for (int i=0; i < ((Object[])array).length; i++)
            if (((Object[])array)[i] == null)
                return false;
        return isValid;
    }

    /**
     * An empty Vector passes. Otherwise every element must be non-null, must not be an array or a
     * Vector, must be of a listed class, and must have the same class as the first element; the
     * loop stops at the first failure. Example: [1, 2L] fails at 2L, because Long differs from the
     * first element's Integer.
     */
    @SuppressWarnings({"unchecked"})
    private static boolean isValidVector(Vector vector) {
        boolean isValid = true;
        Enumeration elementEnum = null;
        Object element = null;
        int counter = 0;
        String type = null;

        elementEnum = vector.elements();
        while ((isValid) && (elementEnum.hasMoreElements())) {
            element = elementEnum.nextElement();
            Class clasz = null;
            if (element == null) {
                isValid = false;
            } else {
                clasz = element.getClass();
                // all elements must share the class of the first one
                if (counter == 0) {
                    counter++;
                    type = clasz.getName();
                }

                if (clasz.isArray())
                    isValid = false;
                else if (clasz.getName().equals( "java.util.Vector" ))
                    isValid = false;
                else if ((!(validClasses.contains( clasz ))) || (!(type.equals(clasz.getName()))))
                    isValid = false;
            }
        }
        return isValid;
    }
}
