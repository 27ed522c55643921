package ru.g4.utils.system;

/**
 * Сведения о работающей JVM
 */
public class SystemUtils {

	private SystemUtils() {
	}

	/**
	 * @return true, если работающая Java версии 1.6 или старше
	 */
	public static boolean is1_6OrHigher() {
		// До Java 9 версия спецификации имеет вид "1.x", начиная с 9 - просто номер
		String version = System.getProperty("java.specification.version");
		return !version.startsWith("1.") || Integer.parseInt(version.substring(2)) >= 6;
	}

}
