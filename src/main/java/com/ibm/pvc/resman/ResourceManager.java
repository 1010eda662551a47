package com.ibm.pvc.resman;

import java.util.Properties;

import org.osgi.framework.Bundle;

public abstract class ResourceManager {

    private static MemorySpaceAdapter msadapter = new DefaultMemorySpaceAdapter();

    private static ResourceManager impl;

    /**
     * Construct a ResourceManager.
     */
    protected ResourceManager() {
        // The first subclass instance constructed becomes the global implementation; any later
        // construction throws, so it can be set only once and never replaced.
        if (impl != null) throw new SecurityException("ResourceManager implementation is already set");
        impl = this;
    }

    /**
     * Get the MemorySpaceAdapter singleton object.
     * @return the MemorySpaceAdapter
     */
    public static MemorySpaceAdapter getMemorySpaceAdapter() {
        return msadapter;
    }

    /**
     * Set the MemorySpaceAdapter.
     * A check is done inside this method that the adapter's class is from the same
     * class loader as this class, else a SecurityException is thrown.
     * A null adapter restores the default adapter.
     * @param msadapter The MemorySpaceAdapter
     */
    protected static void setMemorySpaceAdapter(MemorySpaceAdapter msadapter) {
        // Only an adapter whose class comes from this class's own loader is accepted; a null
        // adapter skips the check.
        if (msadapter != null && msadapter.getClass().getClassLoader() != ResourceManager.class.getClassLoader()) {
            throw new SecurityException("The MemorySpaceAdapter is already set.");
        }
        if (msadapter == null) {
            // Null restores a fresh default adapter, so getMemorySpaceAdapter never returns null.
            ResourceManager.msadapter = new DefaultMemorySpaceAdapter();            
        }else{
            ResourceManager.msadapter = msadapter;
        }
    }

    /**
     * Get the BundleResourceManager for the specified bundle, using the specified
     * quotas from the Properties.
     * @param bundle The Bundle to manage.
     * @param quotas the Properties where to automatically extract the quota values.
     * @return The BundleResourceManager for the bundle or null if there is no
     * registered implementation.
     */
    public static BundleResourceManager manageBundle(Bundle bundle, Properties quotas) {
        // Until some subclass has been constructed, callers receive null instead of an exception.
        if (impl == null) return null;
        return impl.manage(bundle, quotas);
    }

    /**
     * Get the BundleResourceManager for the specified bundle, using the specified
     * quotas from the Properties.
     * @param bundle The Bundle to manage.
     * @param quotas the Properties where to automatically extract the quota values.
     * @return The BundleResourceManager for the bundle.  
     */
    public abstract BundleResourceManager manage(Bundle bundle, Properties quotas);
}
