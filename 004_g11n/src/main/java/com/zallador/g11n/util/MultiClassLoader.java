package com.zallador.g11n.util;

import java.util.Hashtable;

/**
 * A ClassLoader whose subclasses supply the bytes of a class (loadClassBytes). Classes are
 * defined once and cached; the parent (system) loader is asked first.
 */
public abstract class MultiClassLoader extends ClassLoader {

    private final Hashtable<String, Class<?>> classes = new Hashtable<String, Class<?>>();

    public synchronized Class<?> loadClass(String className, boolean resolveIt)
            throws ClassNotFoundException {
        Class<?> result = classes.get(className);
        if (result != null) {
            return result;
        }
        try {
            return super.loadClass(className, resolveIt);
        } catch (ClassNotFoundException e) {
            // not known to the parent: define it from our own bytes
        }
        byte[] classBytes = loadClassBytes(className);
        if (classBytes == null) {
            throw new ClassNotFoundException(className);
        }
        result = defineClass(className, classBytes, 0, classBytes.length);
        if (resolveIt) {
            resolveClass(result);
        }
        classes.put(className, result);
        return result;
    }

    /** Turns a class name into the resource name of its class file: a.b.C gives a/b/C.class. */
    protected String formatClassName(String className) {
        return className.replace('.', '/') + ".class";
    }

    /** The bytes of the named class file, or null when this loader does not hold it. */
    protected abstract byte[] loadClassBytes(String className);
}
