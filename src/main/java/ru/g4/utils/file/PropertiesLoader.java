/*
 * Reads Java properties files and copies their entries, with keys and values trimmed, into the JVM
 * system properties or into a given or new Properties object. The directory and single-file entry
 * points both go through the two-argument loadProperties, which does the parsing and copying.
 * Progress is logged at FINE level with messages from the resource bundle.
 */
package ru.g4.utils.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Logger;

import ru.g4.utils.resources.ResourceBundleHandlerWrapper;

public class PropertiesLoader {
    private static final String PROPERTIES_FILE_EXTENSION = ".properties"; //$NON-NLS-1$
    // Logger
    private static final Logger LOGGER = Logger.getLogger("PropertiesLoader"); //$NON-NLS-1$
    // Resource bundle
    private static ResourceBundleHandlerWrapper resourceBundle = new ResourceBundleHandlerWrapper(
            "ru/g4/utils/resources/resource"); //$NON-NLS-1$

    private PropertiesLoader(){};
    /**
     * Загрузка свойств из целой папки
     */
    public static void loadPropertiesFromDir(String path) throws IOException {
        File pdir = new File(path);
        LOGGER.fine(resourceBundle.getStringFormat("ResourceUtils_LoadPropertiesFromDir", pdir.getAbsolutePath())); //$NON-NLS-1$
        // A missing path or a plain file raises Error rather than IOException, so a caller that
        // catches only IOException will not see it.
        if (!pdir.isDirectory()) {
            throw new Error(resourceBundle.getStringFormat("ResourceUtils_IsNotDirError", pdir.getAbsolutePath())); //$NON-NLS-1$
        }
        File[] props = pdir.listFiles();
        if (props != null) {
            for (File file : props) {
                // The suffix check is case-sensitive. Files are applied in listFiles order, so a
                // key in a later file overwrites the same key from an earlier one.
                if (file.getName().endsWith(PROPERTIES_FILE_EXTENSION)) {
                    LOGGER.fine(resourceBundle.getStringFormat("ResourceUtils_LoadPropertiesFromFile", file.getName())); //$NON-NLS-1$
                    PropertiesLoader.loadProperties(file.getAbsolutePath(), System.getProperties());
                }
            }
        } else {
            throw new IOException("Не удалось получить список файлов из папки " + pdir); //$NON-NLS-1$
        }

    }

    /**
     * Загрузка свойств в {@link System}
     */
    public static void loadPropertiesFromFile(String filePath) throws IOException {
    	PropertiesLoader.loadProperties(filePath, System.getProperties());
    }

    public static Properties loadProperties(String filePath) throws IOException {
    	return loadProperties(filePath, new Properties());
    }
    
    public static Properties loadProperties(String filePath, Properties target) throws IOException {
        File file = new File(filePath);

        FileInputStream inStream = new FileInputStream(file);
        try {
            // Parsing into a scratch object first means a failed load leaves target untouched. The
            // trim then strips trailing spaces that load keeps, so "a = b  " gives key "a" and
            // value "b".
            Properties prop = new Properties();

            prop.load(inStream);
            for (String key : prop.stringPropertyNames()) {
                String value = prop.getProperty(key);
                target.put(key.trim(), value.trim());
            }
            LOGGER.fine(resourceBundle.getStringFormat("ResourceUtils_LoadPropertiesFromFile", file.getCanonicalPath())); //$NON-NLS-1$
            return target;
        } finally {
            inStream.close();
        }
    }


}
