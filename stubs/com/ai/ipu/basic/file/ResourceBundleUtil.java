package com.ai.ipu.basic.file;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Properties;

/**
 * Stand-in for the maker's file library: sets a class's static fields from a properties file.
 */
public class ResourceBundleUtil {

    /**
     * Loads baseName + ".properties" from the class path and sets each static field of clazz whose
     * name is a key; throws when the file is not there.
     */
    public static void initialize(String baseName, Class<?> clazz) throws Exception {
        Properties properties = new Properties();
        InputStream in = clazz.getClassLoader().getResourceAsStream(baseName + ".properties");
        if (in == null) {
            throw new FileNotFoundException(baseName + ".properties");
        }
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        for (Field field : clazz.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && properties.containsKey(field.getName())) {
                field.setAccessible(true);
                field.set(null, properties.getProperty(field.getName()).trim());
            }
        }
    }
}
