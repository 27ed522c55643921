package ru.g4.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Запускается отдельно: ru.g4.file_queue.use_cipher=true, ru.g4.file_queue.user_zip=false */
public class FileQueueCipherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buffersAreEncryptedOnDiskAndReadBack() throws Exception {
		assertTrue(FileQueue.USE_CIPHER && !FileQueue.USE_ZIP);
		FileQueue<String> queue = new FileQueue<String>(tmp.getRoot(), 100000);
		queue.putObjectsCollection(Arrays.asList("секрет-1", "секрет-2"));
		queue.putBuffer(FileQueueTest.serialize("секрет-3"));

		String plain = new String("секрет".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		for (File f : tmp.getRoot().listFiles((d, name) -> name.endsWith(".buffer"))) {
			assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(plain));
		}
		assertEquals(Arrays.asList("секрет-1", "секрет-2"), FileQueueTest.awaitTopBuffer(queue));
		queue.removeTopBufer();
		assertEquals(Arrays.asList("секрет-3"), queue.getTopBuffer());
		queue.close();
	}
}
