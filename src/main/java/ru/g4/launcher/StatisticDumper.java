/*
 * Singleton timer task that periodically writes every registered statistic source to the
 * "Statistic" logger as one record. On each run it sorts source names and then counter names. It
 * prints each counter with its change since the previous run, then the absolute values. Earlier
 * counter values persist between runs in a per-source map. Building the instance schedules it,
 * unless a system property turns logging off.
 */
package ru.g4.launcher;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import ru.g4.utils.log.LoggingUtils;

/**
 * Сервис вывода статистики в лог.
 */
public class StatisticDumper extends TimerTask {

	/**
	 * Only a value equal to "true", ignoring case, enables scheduling; the property is read once
	 * at class load.
	 */
	private static final boolean IS_LOG_STATISTIC = Boolean.parseBoolean(System.getProperty(
			"ru.g4.launcher.log_statistic", "true"));

	/** имя свойства с периодом вывода статистики в ms */
	public static final String STATISTIC_DUMP_PERIOD_PROPERTY_NAME = "ru.g4.launcher.log_stat_period";

	/**
	 * Default 15 * 60 * 1000 = 900000 ms (15 minutes), used as both first delay and repeat
	 * interval.
	 */
	private static final long DUMP_PERIOD = Long.parseLong(System.getProperty(STATISTIC_DUMP_PERIOD_PROPERTY_NAME,
			String.valueOf(15 * 60 * 1000)));

	/**
	 * The flag and period fields are declared above this line, so they are already set when the
	 * constructor reads them.
	 */
	public static final StatisticDumper instance = new StatisticDumper();

	/** логгер куда выводить статистику */
	private Logger statLog = Logger.getLogger("Statistic");

	/** Логгер для сообщения об ошибках */
	private Logger log = Logger.getLogger("StatisticDumper");

	private Map<String, IStatisticSource> sources = new ConcurrentHashMap<String, IStatisticSource>();

	/**
	 * Touched only inside run; entries stay after a source is removed, so a re-added name diffs
	 * against its old values.
	 */
	private Map<String, Map<String, Long>> previosCounterValues = new HashMap<String, Map<String, Long>>();

	private DecimalFormat format = new DecimalFormat("#,###");

	private StatisticDumper() {
		super();
		if (IS_LOG_STATISTIC) {
			// A daemon timer thread does not keep the JVM alive.
			Timer timer = new Timer("StatisticDumperTimer", true);
			timer.schedule(this, DUMP_PERIOD, DUMP_PERIOD);
		}
	}

	public static StatisticDumper getInstance() {
		return instance;
	}

	public void addStatisticSource(IStatisticSource source) {
		// Keyed by name, so a source with an existing name replaces the earlier one.
		sources.put(source.getSourceName(), source);
	}

	public void removeStatisticSource(IStatisticSource source) {
		sources.remove(source.getSourceName());
	}

	@Override
	public void run() {

		try {

			StringBuilder sb = new StringBuilder();

			List<String> sourceNames = new ArrayList<String>(sources.keySet());

			Collections.sort(sourceNames);

			for (String sourceName : sourceNames) {

				try {
					sb.append("src.").append(sourceName).append("\n");

					IStatisticSource source = sources.get(sourceName);

					// выведем все счетчики
					Map<String, Long> counters = source.getCounters();

					Map<String, Long> previosCnt = previosCounterValues.get(sourceName);

					if (previosCnt == null) {
						previosCnt = new HashMap<String, Long>();
						previosCounterValues.put(sourceName, previosCnt);
					}

					List<String> names = new ArrayList<String>(counters.keySet());

					Collections.sort(names);

					// выведем все счетчики с разностью
					for (String counterName : names) {
						Long value = counters.get(counterName);

						// Example: previous 1200, now 1500 gives "L.x = 1,500 / 300"; a counter
						// seen for the first time shows a difference of 0.
						Long previosValue = previosCnt.get(counterName);

						Long diff = null;

						if (previosValue != null) {
							diff = value - previosValue;
						}

						// Stored before output, so the next run diffs against this value.
						previosCnt.put(counterName, value);
						sb.append("\t").append("L.").append(counterName).append(" = ").append(format.format(value))
								.append(" / ");

						if (diff == null) {
							diff = 0L;
						}

						sb.append(format.format(diff));

						sb.append("\n");
					}

					// выведем абсолютные счетчики

					Map<String, Object> absolutes = source.getAbsolutes();

					names = new ArrayList<String>(absolutes.keySet());

					Collections.sort(names);

					for (String counterName : names) {
						Object value = absolutes.get(counterName);

						sb.append("\t");

						// Only Long and Integer get "L."; any other type, such as Double or
						// String, is marked "S.".
						if ((value instanceof Long) || (value instanceof Integer)) {
							sb.append("L.");
						} else {
							sb.append("S.");
						}

						sb.append(counterName).append(" = ").append(value).append("\n");
					}

					sb.append("\n");

				} catch (Throwable ex) {
					log.warning("Возникла ошибка при обработке статистики от клиента " + sourceName + "\n"
							+ LoggingUtils.dumpThrowable(ex));
				}

			}

			statLog.info(sb.toString());

		} catch (Throwable ex) {
			log.warning("Возникла ошибка при обработке статистики \n" + LoggingUtils.dumpThrowable(ex));
		}

	}

}
