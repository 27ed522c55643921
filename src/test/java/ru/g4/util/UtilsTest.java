/*
 * Checks Utils time conversion, the call stack dump format and the free-space check being off by
 * default.
 */
package ru.g4.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void windowsFileTimeConversions() {
		assertEquals(116444736010000000L, Utils.convertJavaTimeToWindowsFileTime(1000));
		// The extra 9999 compared with the line above is dropped on the way back, so the reverse
		// conversion truncates to 1000 rather than rounding.
		assertEquals(1000, Utils.convertWindowsFileTimeToJavaTime(116444736010009999L));
	}

	@Test
	public void callStackStartsAtOutermostCallerAndEndsAtCaller() {
		String[] lines = Utils.dumpCallStack().split("\n");
		// The last line is the calling test method as "class (method : ", and the first, outermost
		// line has no leading indentation.
		assertTrue(lines[lines.length - 1].trim().startsWith(UtilsTest.class.getName() + " (callStackStartsAtOutermostCallerAndEndsAtCaller : "));
		assertFalse(lines[0].startsWith(" "));
	}

	@Test
	public void freeSpaceCheckIsOffByDefault() {
		// With no minimum free-space property set, the check passes for any folder.
		assertTrue(Utils.checkDiskFreeSpaceForJVM6(new File(".")));
	}
}
