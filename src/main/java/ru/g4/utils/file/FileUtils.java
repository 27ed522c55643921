package ru.g4.utils.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {	
    /*
     * свойства, по которым отбрасываем враперы
     */
    private static final String IGNORE_WRAPPER_LINUX = System.getProperty("ru.g4.utils.wrapper.ignore.linux", "wrapper-3.5.33-x86-64.so"); //$NON-NLS-1$
    private static final String IGNORE_WRAPPER_WINDOWS = System.getProperty("ru.g4.utils.wrapper.ignore.windows", "wrapper-3.5.33.dll"); //$NON-NLS-1$

    /*
     * для разбора названий
     */
    private static final String EXTENSION_LINUX = ".so"; //$NON-NLS-1$
    private static final String EXTENSION_WINDOWS = ".dll"; //$NON-NLS-1$
	private static final String LINUX = "linux"; //$NON-NLS-1$
	private static final String WINDOWS = "windows"; //$NON-NLS-1$

    private FileUtils(){};

	
    /**
     * Загрузка динамических библиотек из папки <br>
     * @param dynamicLibDir - папка с библиотеками
     * @throws IOException
     */
	public static void loadDlls(String dynamicLibDir) throws IOException {
        System.out.println("Операционная система: " + System.getProperty("os.name")); //$NON-NLS-1$ //$NON-NLS-2$
        
        // listFiles returns null for a path that is not a readable directory; loadDynamic turns
        // that into an IOException, but only on Linux or Windows.
        File[] libs = new File(dynamicLibDir).listFiles();
        // Linux is matched only when os.name equals "linux" ignoring case, while Windows is
        // matched by substring; on any other system nothing is loaded and no error is raised.
        if (System.getProperty("os.name").equalsIgnoreCase(LINUX)) { //$NON-NLS-1$
            System.out.println("Загружаю *.so библиотеки из каталога: " + dynamicLibDir); //$NON-NLS-1$
            loadDynamic(libs, dynamicLibDir, IGNORE_WRAPPER_LINUX, EXTENSION_LINUX);
        } else if (System.getProperty("os.name").toLowerCase().contains(WINDOWS)) { //$NON-NLS-1$ //$NON-NLS-2$
            System.out.println("Загружаю *.dll библиотеки из каталога: " + dynamicLibDir); //$NON-NLS-1$
            loadDynamic(libs, dynamicLibDir, IGNORE_WRAPPER_WINDOWS, EXTENSION_WINDOWS);
        }
    }

    /**
     * Загрузка библиотек с заданным расширением <br>
     * @param libs - список файлов папки
     * @param dynamicLibDir - папка с библиотеками
     * @param ignoreLib - имя библиотеки, которую не загружаем
     * @param ext - расширение библиотек
     * @throws IOException
     */
	private static void loadDynamic(File[] libs, String dynamicLibDir, String ignoreLib, String ext) throws IOException {
	    if (libs != null){
	        for (File f : libs) {
	        	//имя файла
	        	String libName = f.getName().toLowerCase();
	            // The name is lowercased first, so the extension test ignores case, and an ignore
	            // name from the system property must be given in lower case to ever match.
	            if (libName.endsWith(ext) && !ignoreLib.equals(libName)) {
	                System.out.println("Загружаю: " + libName); //$NON-NLS-1$
	                // listFiles gives no fixed order, so the order in which libraries of one
	                // folder are loaded is not fixed either.
	                System.load(f.getCanonicalPath());
	            }
	        }
	    }else{
	        throw new IOException("Не удалось получить список файлов из папки " + dynamicLibDir); //$NON-NLS-1$
	    }
	}

    /**
     * Reads the whole file into memory and decodes it with the platform default charset.
     */
    public static String getFileAsString(File file) throws IOException {
        FileInputStream fo = new FileInputStream(file);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buff = new byte[4096];
        try {
            int len;
            // read returns -1 at end of stream; the loop also stops on 0.
            while ((len = fo.read(buff)) > 0) {
                result.write(buff, 0, len);
            };
        } finally {
            fo.close();
        }
        return result.toString();
    }
}
