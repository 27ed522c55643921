/*
 * Writes a plain-text report with one line per regular file in a directory, giving each library's
 * build details. For jar files it reads a manifest section named "version". Files without that
 * section, and non-jar files, get their last-modified date and size instead. run reports on ../lib
 * relative to the working directory and main on the path in its first argument, and both print to
 * standard output.
 */
package ru.g4.utils.log;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class LibVersionsLogger {    

    /**
     * Вывод версий библиотек из папки
     */
    public static void buildLog(String libPath, Writer out) throws IOException {
        File libDir = new File(libPath);
        // The header is written before the existence check, so even a missing directory produces a
        // header line.
        out.write("Версии библиотек в папке " + libDir.getCanonicalPath() + "\n");

        if (!libDir.exists()) {
            out.write("Указанная папка не существует" + "\n");
            return;
        }
        File[] libFiles = libDir.listFiles();
        if (libFiles == null) {
            out.write("Файлы не найдены" + "\n");
            return;
        }

        for (File file : libFiles) {
            if (!file.isFile()) {
                continue;
            }
            String name = file.getName();
            out.write(name + "\t");
            try {
                // With no dot, lastIndexOf gives -1, so the whole name becomes the extension.
                // "lib.JAR" yields "JAR", which matches because the comparison ignores case.
                String extension = name.substring(name.lastIndexOf(".") + 1);
                if ("jar".equalsIgnoreCase(extension)) {
                    JarFile jarF = new JarFile(file);
                    try {
                        Manifest mft = jarF.getManifest();
                        String buildStr = null;
                        if (mft != null) {
                            Attributes attr = mft.getAttributes("version");
                            if (attr != null) {
                                String buildTimestamp = attr.getValue("build-timestamp");
                                String buildUser = attr.getValue("build-user");
                                String buildVersion = attr.getValue("build-version");
                                if (buildVersion != null) {
                                    buildStr = "version " + buildVersion;
                                } else {
                                    buildStr = "build";
                                }
                                // Missing timestamp or user attributes print as "null": if only
                                // build-version "1.2" is present, the line is "version 1.2 null by
                                // user null".
                                buildStr += " " + buildTimestamp + " by user " + buildUser;
                            }
                        }
                        if (buildStr != null) {
                            out.write(buildStr);
                            out.write("\n");
                        } else {
                            out.write(" jar date " + new Date(file.lastModified()));
                            out.write("\tsize = " + file.length() + " bytes\n");
                        }
                    } finally {
                        jarF.close();
                    }
                } else {
                    out.write(" file date " + new Date(file.lastModified()));
                    out.write("\tsize = " + file.length() + " bytes\n");
                }
            } catch (Throwable e) {
                out.write("Ошибка обработки файла\n");
                e.printStackTrace(System.out);
            }
        }
    }

    public static void run() {
        PrintWriter out = new PrintWriter(System.out);
        try {
            buildLog(".." + File.separator + "lib", out);
            // The writer is only flushed, not closed, because closing the PrintWriter would also
            // close System.out.
            out.flush();
        } catch (IOException e) {
            out.write("Ошибка вывода версий библиотек\n");
            out.flush();
            e.printStackTrace(System.out);
        }
    }

    public static void main(String[] args) {
        if (args.length == 0) {
            System.err.println("usage LibVersionLogger <libDirPath>");
            return;
        }
        String libDirPath = args[0];
        PrintWriter out = new PrintWriter(System.out);
        try {
            buildLog(libDirPath, out);
            out.flush();
        } catch (IOException e) {
            out.write("Ошибка вывода версий библиотек\n");
            e.printStackTrace(System.out);
        } finally {
            // Closing here also closes System.out, which does not matter because main ends right
            // after.
            out.close();
        }
    }
}
