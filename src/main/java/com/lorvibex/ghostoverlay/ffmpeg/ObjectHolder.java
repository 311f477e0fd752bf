/*
 * A single process-wide slot holding one Object, reached through getInstance, so one component can
 * store a value that another reads later.
 */
package com.lorvibex.ghostoverlay.ffmpeg;

/**
 * for passing objects around
 */
public class ObjectHolder {
    private Object value;

    /**
     * Returns null until setValue is called; callers must cast the result.
     */
    public Object getValue() {
        return value;
    }

    /**
     * Replaces any earlier value; otherwise the held value stays referenced for the life of the
     * process.
     */
    public void setValue(Object value) {
        this.value = value;
    }

    private static ObjectHolder INSTANCE;

    public static ObjectHolder getInstance() {
        // The instance is created on the first call, and every later call returns that same
        // object.
        if (INSTANCE == null) {
            INSTANCE = new ObjectHolder();
        }
        return INSTANCE;
    }

}
