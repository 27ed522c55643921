package ru.g4.launcher;

import java.util.Map;

/**
 * The name is the registry key in StatisticDumper, so sources with equal names replace each other.
 */
public interface IStatisticSource {

	String getSourceName();

	/**
	 * Получить все счетчики
	 */
	Map<String, Long> getCounters();

	/**
	 * Получить все счетчики, не подлежащие вычитанию
	 */
	Map<String, Object> getAbsolutes();

}
