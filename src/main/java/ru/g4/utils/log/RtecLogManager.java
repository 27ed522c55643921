/*
 * Publishes each logger's name under the CurrentLogger system property only while registration
 * runs, so handlers built during that call can read their configuration prefix.
 */
package ru.g4.utils.log;

import java.util.logging.LogManager;
import java.util.logging.Logger;

public class RtecLogManager extends LogManager {

	public static final String currentLoggerProperty = "CurrentLogger";

	@Override
	public synchronized boolean addLogger(Logger logger) {
		System.setProperty(currentLoggerProperty, logger.getName());
		boolean result = super.addLogger(logger);
		System.getProperties().remove(currentLoggerProperty);
		return result;
	}

}
