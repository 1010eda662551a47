package com.ibm.osg.security.action;

import java.security.PrivilegedAction;

import org.osgi.framework.Bundle;

/**
 * Reads the location of a bundle, for use with AccessController.doPrivileged.
 */
public class GetLocation implements PrivilegedAction {

    // The bundle whose location is read
    private Bundle bundle;

    public GetLocation(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Called through doPrivileged, so the permission check for reading the location stops at this
     * code.
     */
    public Object run() {
        return bundle.getLocation();
    }
}
