package com.wm.g11n.util;

import java.io.FileInputStream;

/**
* Class loader that defines a class from the raw bytes of a given file,
* outside of the CLASSPATH.
*/
public class FileClassLoader extends ClassLoader {
 
    /**
     * Defines the class under the given name from the file's bytes. A name that differs from the
     * one in the file, or a second definition of the same name, makes defineClass throw. This
     * overload leaves the standard loadClass delegation unchanged.
     */
    public synchronized Class loadClass(String className, String file) throws ClassNotFoundException {

        // load the class, as raw bytes, from the file  
        byte[] raw = loadClassBytes(file);

        if(raw == null ) throw new ClassNotFoundException();

        // convert the raw bytes into a Class instance  
        Class c = defineClass(className, raw, 0, raw.length);
        if(c == null) throw new ClassFormatError();
        return c;
        
    }
    
    /**
     * Reads the raw bytes of a class file.
     * @param file The File from which to read the class bytes
     * 
     * @return A byte array with the raw bytes off the file (the .class file), or null if there is an exception
     */
    protected  byte[] loadClassBytes(String file) {
        try {  
            // wrap an input stream around the raw bytes  
            FileInputStream in = new FileInputStream(file);  
            try {

            // create something big enough, to hold the raw bytes  
            byte[] raw = new byte[in.available()];  

            // suck in the raw bytes  
            in.read(raw);  

            return raw;
            } finally {
                in.close();
            }
        }  
        catch (Exception error) {  
            // Any read failure yields null, which loadClass turns into ClassNotFoundException.
            return null;
        }  
   }
}
