/*
 * Drives RMXReflect end to end with ICounter, which names Counter only by its string name. hello
 * is mapped to greet. twice's String argument is converted to Long by StringToLong before
 * Counter.twice(Long) is found. absent has no target method at all.
 */
package ru.g4.rmx.reflect;

import static org.junit.Assert.*;

import org.junit.Test;

import ru.g4.jrde.EJRDEError;
import ru.g4.rmx.anno.RMXInterface;
import ru.g4.rmx.anno.RMXMethod;
import ru.g4.rmx.anno.RMXParameter;

public class RMXReflectTest {

	/** Класс, известный интерфейсу только по имени */
	public static class Counter {
		public String greet(String name) {
			return "Привет, " + name;
		}

		public long twice(Long value) {
			return value * 2;
		}
	}

	/** Переводит строку в Long, оригинальный тип параметра */
	public static class StringToLong implements RMXReflect.ParameterCaster {
		@Override
		public Object cast(Object value, Class<?> originalType) {
			// Confirms that the caster receives the class loaded from originalType, not the
			// declared String.
			assertEquals(Long.class, originalType);
			return Long.valueOf((String) value);
		}
	}

	@RMXInterface(className = "ru.g4.rmx.reflect.RMXReflectTest$Counter")
	public interface ICounter {
		@RMXMethod(name = "greet")
		String hello(String name);

		@RMXMethod(name = "twice")
		long twice(@RMXParameter(originalType = "java.lang.Long",
				caster = "ru.g4.rmx.reflect.RMXReflectTest$StringToLong") String value);

		@RMXMethod(name = "absent")
		void absent();
	}

	@Test
	public void callsReachTheNamedClass() {
		ICounter counter = RMXReflect.createInstance(ICounter.class);
		assertEquals("Привет, мир", counter.hello("мир"));
		// "21" becomes Long 21, Counter.twice returns 42, and the proxy unboxes it to the
		// interface's long return type.
		assertEquals(42L, counter.twice("21"));
		try {
			// The failure shows only on the call, not in createInstance, because target methods
			// are looked up on each invocation.
			counter.absent();
			fail();
		} catch (EJRDEError expected) {
			assertTrue(expected.getMessage().contains("absent"));
		}
	}
}
