package ru.g4.rmx.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для метода, который должен вызываться в рантайме через RMX
 */
@Inherited
@Target(value = ElementType.METHOD)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RMXMethod {

	/**
	 * Имя метода, который следует вызывать
	 */
	String name();

	/**
	 * Класс, который используется для определения возвращаемого значения
	 * 
	 * По умолчанию используется DefaultResultCaster
	 */
	String caster() default "ru.g4.rmx.reflect.RMXReflect$DefaultResultCaster";

}
