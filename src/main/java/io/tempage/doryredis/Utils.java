/*
 * Reads a child process id by reflection, for callers that only hold a java.lang.Process; any
 * failure gives -1 rather than an exception.
 */
package io.tempage.doryredis;

import java.lang.reflect.Field;

public class Utils {

    /**
     * The child's process id, read from the process class's pid field; -1 where it cannot be read.
     */
    public static int getPid(Process process) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a pid held in a
            // superclass also ends in -1. setAccessible is needed to read a private field.
            Field field = process.getClass().getDeclaredField("pid");
            field.setAccessible(true);
            return field.getInt(process);
        } catch (Exception e) {
            return -1;
        }
    }
}
