package com.ibm.osg.service.cm;

import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * An update or delete of a configuration, queued for CMEventManager to deliver.
 */
public class CMEvent {

    String fPid;
    String pid;
    // At most one of ms and msf is set; neither when only listeners are told
    ManagedService ms;
    ManagedServiceFactory msf;
    // The properties to deliver; null for a delete, or for a service that has no configuration
    CMHeaders props;
    // ConfigurationEvent.CM_UPDATED or ConfigurationEvent.CM_DELETED
    int type;

    /**
     * Nothing is checked here. The code that queues the event decides which of ms and msf is set,
     * and deliver relies on at most one being set.
     */
    public CMEvent(String fPid, String pid, ManagedService ms, ManagedServiceFactory msf, CMHeaders props, int type) {
        this.fPid = fPid;
        this.pid = pid;
        this.ms = ms;
        this.msf = msf;
        this.props = props;
        this.type = type;
    }
}
