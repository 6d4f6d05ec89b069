package nl.gartelix.eventapp;

import java.io.File;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dalvik.system.DexFile;

/**
 * Sugar finds its tables by listing the app's dex file; under Robolectric there is none, so this lists the
 * compiled Model classes from the class path instead (each once, or Sugar creates a table twice).
 */
@Implements(DexFile.class)
public class ShadowDexFile {

    private static final String MODEL = "nl/gartelix/eventapp/Model";

    @Implementation
    protected void __constructor__(String fileName) {
    }

    @Implementation
    protected Enumeration<String> entries() throws Exception {
        Set<String> names = new TreeSet<>();
        Enumeration<URL> dirs = ShadowDexFile.class.getClassLoader().getResources(MODEL);
        while (dirs.hasMoreElements()) {
            URL dir = dirs.nextElement();
            if (!"file".equals(dir.getProtocol())) {
                continue;
            }
            for (String file : new File(dir.toURI()).list()) {
                if (file.endsWith(".class")) {
                    names.add((MODEL + "/" + file.substring(0, file.length() - 6)).replace('/', '.'));
                }
            }
        }
        return Collections.enumeration(names);
    }
}
