/*
 * Exposes a class named only by a string through a Java proxy of an interface marked with
 * RMXInterface. createInstance resolves the class with the thread context class loader and builds
 * one instance with its no-arg constructor. It then binds a proxy whose handler is invoke. For
 * each call, invoke replaces the declared parameter types and values wherever a parameter carries
 * RMXParameter, finds the target method by the RMXMethod name and those types, calls it, and
 * passes the result through a result caster. Class-loading and construction failures become
 * EJRDEError through loadClass and newCaster.
 */
package ru.g4.rmx.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Proxy;

import ru.g4.jrde.EJRDEError;
import ru.g4.rmx.anno.RMXInterface;
import ru.g4.rmx.anno.RMXMethod;
import ru.g4.rmx.anno.RMXParameter;

/**
 * Вызов в рантайме методов класса, описанного интерфейсом с аннотацией {@link RMXInterface}
 */
public class RMXReflect {

	/** Преобразует переданное значение в оригинальный тип параметра */
	public interface ParameterCaster {
		/**
		 * Gets the argument from the interface call and the class loaded from
		 * RMXParameter.originalType; what it returns is passed to the target method in place of
		 * the argument.
		 */
		Object cast(Object value, Class<?> originalType);
	}

	/** Преобразует результат вызова в тип, который возвращает метод интерфейса */
	public interface ResultCaster {
		Object cast(Object value, Class<?> returnType);
	}

	/** Передает параметр без изменений */
	public static class DefaultParameterCaster implements ParameterCaster {
		@Override
		public Object cast(Object value, Class<?> originalType) {
			return value;
		}
	}

	/** Передает результат без изменений */
	public static class DefaultResultCaster implements ResultCaster {
		@Override
		public Object cast(Object value, Class<?> returnType) {
			return value;
		}
	}

	private RMXReflect() {
	}

	/**
	 * Строит экземпляр класса, указанного в {@link RMXInterface#className()}, и возвращает
	 * реализацию интерфейса, вызывающую его методы
	 */
	public static <T> T createInstance(Class<T> rmxInterface) {
		RMXInterface anno = rmxInterface.getAnnotation(RMXInterface.class);
		if (anno == null) {
			throw new EJRDEError("У интерфейса " + rmxInterface.getName() + " нет аннотации RMXInterface");
		}
		// The loader captured here is reused by every later call for parameter types and casters,
		// so they resolve against the creating thread's loader, not the calling thread's.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Class<?> targetClass = loadClass(anno.className(), loader);
		Object target;
		try {
			// A single target instance is made here and shared by every call through the returned
			// proxy; the class needs a public no-arg constructor.
			target = targetClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new EJRDEError("Не удалось создать экземпляр класса " + anno.className(), e);
		}
		Object proxy = Proxy.newProxyInstance(rmxInterface.getClassLoader(), new Class<?>[] { rmxInterface },
				(p, method, args) -> invoke(target, method, args, loader));
		return rmxInterface.cast(proxy);
	}

	private static Object invoke(Object target, Method method, Object[] args, ClassLoader loader) throws Throwable {
		RMXMethod rmxMethod = method.getAnnotation(RMXMethod.class);
		if (rmxMethod == null) {
			throw new EJRDEError("У метода " + method + " нет аннотации RMXMethod");
		}
		Class<?>[] types = method.getParameterTypes();
		Object[] values = new Object[types.length];
		Parameter[] params = method.getParameters();
		// For a method with no parameters the proxy passes args as null, but types.length is 0
		// then, so args is never indexed.
		for (int i = 0; i < types.length; i++) {
			// A fresh caster is built for every parameter on every call; only annotated parameters
			// swap it for the class named in RMXParameter.caster.
			ParameterCaster caster = new DefaultParameterCaster();
			RMXParameter rmxParameter = params[i].getAnnotation(RMXParameter.class);
			if (rmxParameter != null) {
				types[i] = loadClass(rmxParameter.originalType(), loader);
				caster = (ParameterCaster) newCaster(rmxParameter.caster(), loader);
			}
			values[i] = caster.cast(args[i], types[i]);
		}
		Method targetMethod;
		try {
			// The lookup uses the rewritten types, so twice(String) whose parameter is annotated
			// with originalType java.lang.Long is resolved as twice(Long) on the target.
			targetMethod = target.getClass().getMethod(rmxMethod.name(), types);
		} catch (NoSuchMethodException e) {
			throw new EJRDEError("У класса " + target.getClass().getName() + " нет метода " + rmxMethod.name(), e);
		}
		Object result;
		try {
			result = targetMethod.invoke(target, values);
		} catch (InvocationTargetException e) {
			// Unwrapping makes the target's own exception reach the proxy caller instead of
			// InvocationTargetException.
			throw e.getCause();
		}
		// The result caster named in RMXMethod is instantiated on every call and must implement
		// ResultCaster, or the cast here throws ClassCastException.
		return ((ResultCaster) newCaster(rmxMethod.caster(), loader)).cast(result, method.getReturnType());
	}

	private static Class<?> loadClass(String name, ClassLoader loader) {
		try {
			// Passing true runs the class's static initializers when it is loaded.
			return Class.forName(name, true, loader);
		} catch (ClassNotFoundException e) {
			throw new EJRDEError("Не найден класс " + name, e);
		}
	}

	private static Object newCaster(String className, ClassLoader loader) {
		try {
			return loadClass(className, loader).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new EJRDEError("Не удалось создать преобразователь " + className, e);
		}
	}

}
