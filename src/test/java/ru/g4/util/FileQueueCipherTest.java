/*
 * Checks that with encryption on and compression off, no buffer file stores the text in plain
 * form. A buffer is decrypted by hand with DES and the configured key, and the queue still returns
 * the objects in order. Two objects go in as one collection and a third goes in as raw serialized
 * bytes, giving two buffers.
 */
package ru.g4.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Запускается отдельно: ru.g4.file_queue.use_cipher=true, ru.g4.file_queue.user_zip=false, ru.g4.file_queue.cipher_key=test-key-17 */
public class FileQueueCipherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buffersAreEncryptedOnDiskAndReadBack() throws Exception {
		// Fails at once if the test runs without the required system properties, instead of
		// passing on plain files.
		assertTrue(FileQueue.USE_CIPHER && !FileQueue.USE_ZIP);
		FileQueue<String> queue = new FileQueue<String>(tmp.getRoot(), 100000);
		queue.putObjectsCollection(Arrays.asList("секрет-1", "секрет-2"));
		queue.putBuffer(FileQueueTest.serialize("секрет-3"));

		// Maps the UTF-8 bytes one-to-one onto chars, so a substring search on the ISO-8859-1 view
		// of the file is a byte search for the plain text.
		String plain = new String("секрет".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1);
		File[] buffers = tmp.getRoot().listFiles((d, name) -> name.endsWith(".buffer"));
		for (File f : buffers) {
			assertFalse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1).contains(plain));
		}
		Cipher c = Cipher.getInstance("DES");
		c.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec("test-key-17".getBytes())));
		// Files come back from listFiles in no guaranteed order, so the first decrypted object may
		// start either buffer.
		try (ObjectInputStream in = new ObjectInputStream(new CipherInputStream(new FileInputStream(buffers[0]), c))) {
			assertTrue(Arrays.asList("секрет-1", "секрет-3").contains(in.readObject()));
		}
		assertEquals(Arrays.asList("секрет-1", "секрет-2"), FileQueueTest.awaitTopBuffer(queue));
		queue.removeTopBufer();
		// Once the top buffer has been removed, the next buffer is available at once without
		// waiting.
		assertEquals(Arrays.asList("секрет-3"), queue.getTopBuffer());
		queue.close();
	}
}
