/*
 * Marker memory-space reference that DefaultMemorySpaceAdapter shares as its only space, for every
 * thread and object.
 */
package com.ibm.pvc.resman;

public class DummyMemorySpaceReference implements MemorySpaceReference {

    /**
     * Prints the same fixed label for every instance.
     */
    public String toString() {
        return "Default";
    }
}
