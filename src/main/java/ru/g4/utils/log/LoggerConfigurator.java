package ru.g4.utils.log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class LoggerConfigurator {
    
    private LoggerConfigurator(){};
	
    /**
     * Add logger handler do java.util.Logger <br>
     * @param runInIDE - для запуска внутри IDE
     * @param loggingPropertiesFilePath - путь до файла с настройками логов
     * @param logDir - папка для логов
     * @param logFileName - имя основного файла лога
     * @param logFilesCount - сколько файлов
     * @param logFileSize - размер файла
     * @throws IOException
     */
    public static void setupLogger(boolean runInIDE, String loggingPropertiesFilePath, String logDir, String logFileName, int logFilesCount, int logFileSize) throws IOException {
        // Any failure to read the logging config only prints a message; setup goes on with
        // whatever configuration LogManager already has.
        try {
            File logPropsFile = new File(loggingPropertiesFilePath);
            if (logPropsFile.exists()) {
                FileInputStream loggingProps = new FileInputStream(logPropsFile);
                try {
                    // readConfiguration resets logging before applying the stream, so handlers
                    // added earlier are dropped.
                    LogManager.getLogManager().readConfiguration(loggingProps);
                } finally {
                    loggingProps.close();
                }
            } else {
                System.out.println("Не найден файл " + logPropsFile.getAbsolutePath()); //$NON-NLS-1$
            }
        } catch (Throwable e) {
            System.out.println("Ошибка загрузки файла " + loggingPropertiesFilePath); //$NON-NLS-1$
        }
        /**
         * Удаляем обработчики корневого логгера, иначе в лог добавится консольный хэндлер
         */
        Logger rootLogger = Logger.getLogger(""); //$NON-NLS-1$
        rootLogger.setUseParentHandlers(true);
        // This also removes root handlers declared in the file just read, leaving only the file
        // handler and the optional console handler.
        Handler hs[] = rootLogger.getHandlers();
        for (Handler h : hs) {
            rootLogger.removeHandler(h);
        }

        File f = new File(logDir + File.separator + logFileName);
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        // logFileSize is the byte limit per file (0 means no limit), logFilesCount must be at
        // least 1, and append keeps old content. With a count of 3 and no %g in the path, files
        // rotate as main.log.0, main.log.1 and main.log.2.
        Handler hf = new FileHandler(f.getCanonicalPath(), logFileSize, logFilesCount, true);
        // Установить фармат строк вывода в лог
        hf.setFormatter(new StandartLogFormater());
        // The log file is always written in windows-1251, whatever the platform.
        hf.setEncoding("windows-1251"); //$NON-NLS-1$
        rootLogger.addHandler(hf);
        if (runInIDE) {
            Handler handler = new ConsoleHandler();
            // FINEST only opens the handler; logger levels still filter records first.
            handler.setLevel(Level.FINEST);
            handler.setFormatter(new StandartLogFormater());
            rootLogger.addHandler(handler);
        }
    }

    /**
     * Add logger handler do java.util.Logger, лог пишется в logs/main.log <br>
     * @param runInIDE - для запуска внутри IDE
     * @param loggingPropertiesFilePath - путь до файла с настройками логов
     * @param logFilesCount - сколько файлов
     * @param logFileSize - размер файла
     * @throws IOException
     */
    public static void setupLogger(boolean runInIDE, String loggingPropertiesFilePath, int logFilesCount, int logFileSize) throws IOException {
    	// "logs" resolves against the working directory.
    	setupLogger(runInIDE, loggingPropertiesFilePath, "logs", "main.log", logFilesCount, logFileSize);
    }

}
