package ru.g4.utils.resources;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Доступ к строкам ресурсного файла
 */
public class ResourceBundleHandlerWrapper {

	private ResourceBundle bundle;

	/**
	 * @param bundleName - путь к ресурсному файлу без расширения, например ru/g4/utils/resources/resource
	 */
	public ResourceBundleHandlerWrapper(String bundleName) {
		bundle = ResourceBundle.getBundle(bundleName);
	}

	/**
	 * @return строка ресурса по ключу с подставленным аргументом на место {0}
	 */
	public String getStringFormat(String key, Object arg) {
		return MessageFormat.format(bundle.getString(key), arg);
	}

}
