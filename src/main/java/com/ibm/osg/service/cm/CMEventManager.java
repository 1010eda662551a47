package com.ibm.osg.service.cm;

import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationEvent;
import org.osgi.service.cm.ConfigurationListener;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Delivers the queued CMEvents, in the order they were added, on a thread of its own: to the
 * ManagedService or ManagedServiceFactory they name, then to every ConfigurationListener.
 */
public class CMEventManager extends Thread {

    // The events not yet delivered
    private static Vector queue = new Vector();

    // The registered ConfigurationListeners; null while no manager runs
    private static ServiceTracker listeners;

    // The ConfigurationAdmin service that the ConfigurationEvents name
    private ServiceReference cmRef;

    /**
     * volatile and only changed under the queue lock, so run sees the stop when it wakes from
     * wait.
     */
    private volatile boolean running = true;

    CMEventManager(BundleContext bc, ServiceReference cmRef) {
        super("CM Event Manager");
        this.cmRef = cmRef;
        listeners = new ServiceTracker(bc, ConfigurationListener.class.getName(), null);
        listeners.open();
    }

    /**
     * Queues an event for delivery.
     */
    static void addEvent(CMEvent event) {
        synchronized (queue) {
            queue.addElement(event);
            // Wakes the delivery thread that waits in run.
            queue.notifyAll();
        }
    }

    /**
     * @return true while a ConfigurationListener is registered
     */
    static boolean listenersExist() {
        ServiceTracker tracker = listeners;
        // Read once into a local, because close may set the field to null between the check and
        // the call.
        return (tracker != null) && (tracker.getServiceReference() != null);
    }

    /**
     * Stops the delivery; events still queued are dropped.
     */
    void close() throws InterruptedException {
        synchronized (queue) {
            running = false;
            queue.removeAllElements();
            queue.notifyAll();
        }
        // join runs after the lock is released; otherwise run could never take the lock again to
        // see that running is false.
        join();
        // Closed only after join, so deliver no longer reads listeners.
        listeners.close();
        listeners = null;
    }

    public void run() {
        while (true) {
            CMEvent event;
            synchronized (queue) {
                while (running && queue.isEmpty()) {
                    try {
                        // An interrupt is only logged, and the loop waits again while running and
                        // the queue is empty.
                        queue.wait();
                    } catch (InterruptedException e) {
                        CMActivator.log.logError(Text.CM_INTERRUPTED_EXCEPTION_IN_UPDATEEVENTMANAGER, e);
                    }
                }
                if (!running)
                    return;
                // Taken from the front, so events go out in the order they were added.
                event = (CMEvent) queue.remove(0);
            }
            // Delivered outside the lock, so addEvent on other threads is not held up by slow
            // callbacks.
            deliver(event);
        }
    }

    private void deliver(CMEvent event) {
        // Throwable is caught so one failing service cannot end this thread.
        try {
            if (event.type == ConfigurationEvent.CM_DELETED) {
                // For a delete, a ManagedService is called with updated(null).
                if (event.msf != null)
                    event.msf.deleted(event.pid);
                else if (event.ms != null)
                    event.ms.updated(null);
            } else if (event.msf != null) {
                event.msf.updated(event.pid, event.props);
            } else if (event.ms != null) {
                event.ms.updated(event.props);
            }
        } catch (Throwable e) {
            CMActivator.log.logError(Text.CM_ERROR_WHILE_CALLING_BACK_MSF, e);
        }

        // A ManagedService told that it has no configuration yet is no event about a configuration
        if ((event.props == null) && (event.type != ConfigurationEvent.CM_DELETED))
            return;
        Object[] services = listeners.getServices();
        for (int i = 0; (services != null) && (i < services.length); i++) {
            try {
                ((ConfigurationListener) services[i]).configurationEvent(
                    new ConfigurationEvent(cmRef, event.type, event.fPid, event.pid));
            } catch (Throwable e) {
                CMActivator.log.logError(Text.CM_ERROR_WHILE_CALLING_BACK_MSF, e);
            }
        }
    }
}
