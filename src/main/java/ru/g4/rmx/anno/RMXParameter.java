package ru.g4.rmx.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Аннотация для параметра метода, обрабатываемого RMX
 */
@Inherited
@Target(value = ElementType.PARAMETER)
@Retention(value = RetentionPolicy.RUNTIME)
public @interface RMXParameter {

	/**
	 * Оригинальный тип передаваемого параметра
	 */
	String originalType();

	/**
	 * Имя класса, который преобразует сконвертированное значение в значение оригинального типа.
	 * По умолчанию DefaultParameterCaster.
	 */
	String caster() default "ru.g4.rmx.reflect.RMXReflect$DefaultParameterCaster";

}
