package ru.g4.utils.log;

import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Стандартный формат строки лога: время, уровень, имя логгера, сообщение и,
 * если есть, дамп исключения
 */
public class StandartLogFormater extends Formatter {

	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		sb.append(LoggingUtils.getNewStandartFormatter().format(new Date(record.getMillis())));
		sb.append(" ").append(record.getLevel());
		sb.append(" ").append(record.getLoggerName());
		sb.append(" ").append(formatMessage(record)).append("\n");
		if (record.getThrown() != null) {
			sb.append(LoggingUtils.dumpThrowable(record.getThrown()));
		}
		return sb.toString();
	}

}
