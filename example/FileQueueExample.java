import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import ru.g4.util.FileQueue;

/**
 * Пример: очередь в новой папке, запись объектов и чтение верхнего буфера
 */
public class FileQueueExample {

	public static void main(String[] args) throws Exception {
		File dir = Files.createTempDirectory("file-queue").toFile();
		FileQueue<String> queue = new FileQueue<String>(dir, 100000);
		queue.putObject("первый");
		queue.putObjectsCollection(Arrays.asList("второй", "третий"));
		// Пока фоновая нить не прочитала список буферов на диске, верхнего буфера нет
		List<String> top;
		while ((top = queue.getTopBuffer()) == null) {
			Thread.sleep(10);
		}
		System.out.println("Верхний буфер в " + dir + ": " + top);
		queue.removeTopBufer();
		queue.close();
	}
}
