package ru.g4.rmx.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для объявления интерфейса описывающего класс, работа с которым будет производиться через RMX
 */
@Inherited
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RMXInterface {
	/**
	 * Класс, экземпляры которого будут строиться и у которых будут вызываться методы в рантайме.
	 */
	String className();
}
