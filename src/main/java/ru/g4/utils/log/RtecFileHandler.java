/*
 * A FileHandler configured from LogManager properties whose keys are prefixed with a logger name
 * read from the CurrentLogger system property, which RtecLogManager sets while it registers a
 * logger. With prefix "app" the keys are app.pattern, app.limit, app.count, app.append,
 * app.filter, app.formatter and app.encoding. Without the property the prefix is empty, giving
 * keys such as ".pattern". Missing values fall back to "%h/java%u.log", limit 0, count 1, no
 * append, no filter and XMLFormatter.
 */
package ru.g4.utils.log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.LogManager;
import java.util.logging.XMLFormatter;

public class RtecFileHandler extends FileHandler {
	private final static String pattern     = ".pattern";
	private final static String limitProp    = ".limit";
	private final static String countProp    = ".count";
	private final static String appendProp   = ".append";
	private final static String filter       = ".filter";
	private final static String formatterProp = ".formatter";
	private final static String encodingProp = ".encoding";
	
	public RtecFileHandler() throws IOException, SecurityException {
		// Each argument reads its property twice, once for the null check and once for the value.
		// A non-numeric limit or count makes parseInt throw NumberFormatException, so construction
		// fails.
		super((LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+pattern)!= null?LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+pattern):"%h/java%u.log")
				,Integer.parseInt(LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+limitProp)!= null?LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+limitProp):"0")
				,Integer.parseInt(LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+countProp)!= null?LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+countProp):"1")
				,Boolean.parseBoolean(LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+appendProp)!= null?LogManager.getLogManager().getProperty((System.getProperty("CurrentLogger")!= null?System.getProperty("CurrentLogger"):"")+appendProp):"false")
		);
		// The prefix is worked out again here for the remaining keys, because the super call must
		// come first and cannot share a local variable.
		String currentLoggerName = System.getProperty("CurrentLogger");
		if (currentLoggerName == null){
			currentLoggerName = "";
		}
		String filterProp = LogManager.getLogManager().getProperty(currentLoggerName + RtecFileHandler.filter);
		try {
			if (filterProp != null){
				// Filter and formatter classes are loaded through the system class loader and need
				// an accessible no-argument constructor. Any failure is printed to standard error,
				// and the handler is still built with whatever filter or formatter it already had.
				Class filterClass = ClassLoader.getSystemClassLoader().loadClass(filterProp);
				setFilter((Filter) filterClass.newInstance());				
			} else {
				setFilter(null);
			}
		} catch (ClassNotFoundException e1) {
			System.err.println("ошибка при создании фильтра для лога " + currentLoggerName);
			e1.printStackTrace();
		} catch (InstantiationException e1) {
			System.err.println("ошибка при создании фильтра для лога " + currentLoggerName);
			e1.printStackTrace();
		} catch (IllegalAccessException e1) {
			System.err.println("ошибка при создании фильтра для лога " + currentLoggerName);
			e1.printStackTrace();
		}catch (Throwable ex){
			System.err.println("ошибка при создании фильтра для лога " + currentLoggerName);
			ex.printStackTrace();
		}
		
		try{
			// A missing encoding property passes null, which means the platform default. An
			// unsupported name throws, and the handler then falls back to null as well.
			setEncoding(LogManager.getLogManager().getProperty(currentLoggerName + encodingProp));
		}catch (Throwable ex){
			setEncoding(null);
			System.err.println("ошибка при задании кодировки для лога " + currentLoggerName);
			ex.printStackTrace();
		}
		
		String formatterClassName = LogManager.getLogManager().getProperty(currentLoggerName + formatterProp);
		try{
			if (formatterClassName != null){
				Class clz = ClassLoader.getSystemClassLoader().loadClass(formatterClassName);
				setFormatter((Formatter) clz.newInstance());				
			} else {
				setFormatter(new XMLFormatter());
			}
		} catch (InstantiationException e){
			System.err.println("ошибка при создании форматтера для лога " + currentLoggerName);
			e.printStackTrace();
		} catch (IllegalAccessException ex){
			System.err.println("ошибка при создании форматтера для лога " + currentLoggerName);
			ex.printStackTrace();
		} catch (ClassNotFoundException ex){
			System.err.println("ошибка при создании форматтера для лога " + currentLoggerName);
			ex.printStackTrace();
		}catch (Throwable ex){
			System.err.println("ошибка при создании форматтера для лога " + currentLoggerName);
			ex.printStackTrace();
		}
	}
}
