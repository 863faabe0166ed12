/*
 * Finds the folder holding the compiled Apptimize class, then loads and initialises every class
 * file in it. Each failure is collected with its cause, so one run reports every class that cannot
 * load.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Every class of the package loads and runs its static initialiser (string tables included). */
@RunWith(RobolectricTestRunner.class)
public class ClassesLoadTest {
    @Test
    public void everyClassOfThePackageLoads() throws Exception {
        // The resource URL is turned into a File, which works only when the classes sit in a
        // folder, not inside a jar.
        File dir = new File(ClassLoader.getSystemResource("com/apptimize/Apptimize.class").toURI()).getParentFile();
        File[] files = dir.listFiles();
        List<String> failed = new ArrayList<String>();
        int loaded = 0;
        for (File file : files) {
            String name = file.getName();
            if (!name.endsWith(".class")) {
                continue;
            }
            String className = "com.apptimize." + name.substring(0, name.length() - ".class".length());
            try {
                // Passing true runs each static initialiser. Nested classes load under their $
                // names, taken straight from the file names.
                Class.forName(className, true, Apptimize.class.getClassLoader());
                loaded++;
            } catch (Throwable t) {
                failed.add(className + ": " + t);
            }
        }
        // The lower bound keeps the test from passing when the folder is wrong and few classes are
        // found.
        assertTrue(loaded > 300);
        assertEquals(new ArrayList<String>(), failed);
    }
}
