package com.ibm.pvc.resman;

public class DefaultMemorySpaceAdapter implements MemorySpaceAdapter {

    /**
     * One shared reference serves every thread and object, since this adapter models a single
     * memory space.
     */
    private static MemorySpaceReference msr = new DummyMemorySpaceReference();

    /**
     * Return a reference to the current memory space for the calling thread.
     * @return a DummyMemorySpaceReference object
     */
    public MemorySpaceReference getCurrentMemorySpace() {
        return msr;
    }

    /**
     * Return a reference to the current memory space for the given thread. 
     * @param thread The thread to get the memory space for.
     * @return a DummyMemorySpaceReference object
     */
    public MemorySpaceReference getCurrentMemorySpaceFor(Thread thread) {
        return msr;
    }

    /**
     * Return a reference to the memory space for the given object. 
     * Can be used by a security policy to check if objects are in the same 
     * memory space.
     * @param object the object to get the memory space for
     * @return a DummyMemorySpaceReference object
     */
    public MemorySpaceReference getMemorySpaceFor(Object object) {
        return msr;
    }

    /**
     * Return the memory space of the given object shared with the current
     * thread; with a single memory space this is always the default one.
     * @param object the object to get the memory space for
     * @return a DummyMemorySpaceReference object
     */
    public MemorySpaceReference selectMemorySpaceOf(Object object) {
        // Always the same shared reference, regardless of the object.
        return msr;
    }
    /**
     * Set the current memory space for the calling thread
     * @param space
     */
    public void setCurrentMemorySpace(MemorySpaceReference space) {
    }
    /**
     * Return true if the memoryspace adapter supports multiple memory spaces
     * @return false
     */
    public boolean supportsMultipleMemorySpaces(){
        // Callers can test this before relying on per-thread or per-object spaces.
        return false;
    }

}
