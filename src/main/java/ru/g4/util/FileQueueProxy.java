package ru.g4.util;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Logger;

import ru.g4.utils.log.LoggingUtils;

/**
 * Сервис для работы с очередью тэгов. Функционал как FileQueue плюс слой
 * работы с БД
 */
public class FileQueueProxy<QueueElement> implements IQueue<QueueElement> {

    /** Максимальное время работы метода. */
    public static final long MAX_WORK_TIME = Long.parseLong(System.getProperty(
	    "ru.g4.util.FileQueueProxy.max_method_work_time", "500"));

    /**
     * Правило следующее. если свойство отсутствует или имеет значение 0,
     * тогда сервис очереди будет работать стандартным образом, если больше
     * нуля, тогда во избежание переполнения памяти будет возвращаться ошибка
     */
    public static final long MAX_OBJECT_IN_DB = Long.parseLong(System.getProperty(
	    "ru.g4.util.FileQueueProxy.max_object_in_db", "0"));

    /** Свойство, задающее количество объектов в одном буфере. */
    public static final String BUFFER_SIZE = "ru.g4.util.FileQueueProxy.buffer.size";

    /** Период опроса базы данных на предмет тегов, мс. */
    public static final long READ_THREAD_SLEEP_PERIOD = Long.parseLong(System.getProperty(
	    "ru.g4.util.FileQueueProxy.read_thread.sleep.period", "100"));

    /** Сервис работы с очередью, в которой хранится разобранный пакет. */
    private IQueue<QueueElement> fileQueue;

    /** Директория, где хранится вся инфа. */
    private File dir;

    /** Класс работы с очередью в БД. */
    private QueueDBWork<QueueElement> dbWork;

    /** логгер. */
    private Logger log = Logger.getLogger("FileQueueProxy");

    /** Нить чтения из БД. */
    private ReadDBThread readThr;

    /**
     * флаг указывающий читать ли теги из БД, нужно для грамотного завершения
     * сервиса.
     */
    private boolean stopRead = false;

    /** Флаг, указывающий, закрыта ли очередь. */
    boolean isClosed = false;

    /** Количество тэгов в БД. */
    private volatile long tagsInDBCount;

    /** Максимальное количество объектов в одном буфере. */
    private long objectBufferCount;

    /**
     * Single objects go into a DB first, and ReadDBThread moves them into the file queue in
     * batches. Throws EQueueError if the initial count query fails.
     */
    public FileQueueProxy(File dir, int optimalByteBufferSize) {
	this.dir = dir;
	// считываем количество объектов в одном буфере
	String bufferSizeProperty = System.getProperty(BUFFER_SIZE, "1000");
	// создаем сервис файловой очереди
	fileQueue = new FileQueue<QueueElement>(dir, optimalByteBufferSize);
	// задаем через свойства размер буфера. задается в штуках объектов
	if (bufferSizeProperty != null) {
	    // With the default "1000", a batch holds 1000 objects. A non-numeric property throws
	    // NumberFormatException from the constructor.
	    objectBufferCount = Long.parseLong(bufferSizeProperty);
	} else {
	    // если не указано- рассчитываем по размеру буфера в байтах
	    if (FileQueue.USE_ZIP) {
		objectBufferCount = optimalByteBufferSize / 5;
	    } else {
		objectBufferCount = optimalByteBufferSize / 170;
	    }
	}
	// Сервис работы с СУБД
	dbWork = new QueueDBWork<QueueElement>(dir, objectBufferCount);
	try {
	    // Counts the rows already present, so they are moved to files too.
	    tagsInDBCount = dbWork.getTagsInDBCount();
	} catch (SQLException e) {
	    log.info("ошибка при запросе количества тегов в БД \n" + LoggingUtils.dumpThrowable(e));
	    throw new EQueueError("Ошибка при работе с БД \n", e);
	}
	// нить для чтения из БД
	readThr = new ReadDBThread();
	// Started last, because the thread uses dbWork and the counter and both must be ready.
	readThr.start();
    }

    /** Закрывает очередь */
    @Override
    public void close() {
	// нужно заранее заставить закрыться потоки
	stopRead = true;
	// stopRead is set before the interrupt, so a thread woken from sleep sees the flag and leaves
	// its loop.
	readThr.interrupt();
	try {
	    readThr.join();
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
	isClosed = true;
	dbWork.close();
	fileQueue.close();
    }

    @Override
    public int getBufferCount() {
	return fileQueue.getBufferCount();
    }

    @Override
    public File getDir() {
	return dir;
    }

    @Override
    public long getElementsInQueue() {
	return fileQueue.getElementsInQueue();
    }

    @Override
    public String getInputFileName() {
	return fileQueue.getInputFileName();
    }

    @Override
    public int getOptimalBufferSize() {
	return fileQueue.getOptimalBufferSize();
    }

    @Override
    public String getOutputFileName() {
	return fileQueue.getOutputFileName();
    }

    @Override
    public List<QueueElement> getTopBuffer() throws IOException {
	return fileQueue.getTopBuffer();
    }

    @Override
    public byte[] getTopBufferAsByteArray() throws IOException {
	return fileQueue.getTopBufferAsByteArray();
    }

    @Override
    public boolean isClosed() {
	return fileQueue.isClosed();
    }

    @Override
    public boolean isTopBufferReaded() {
	return fileQueue.isTopBufferReaded();
    }

    @Override
    public void putBuffer(byte[] buffer) throws IOException, FileQueue.EFileQueueError,
	    EQueueMaximumReached {
	// Raw buffers go straight to the file queue and never touch the DB.
	fileQueue.putBuffer(buffer);
	checkQueueSize();
    }

    @Override
    public void putObject(QueueElement object) throws IOException, FileQueue.EFileQueueError,
	    EQueueMaximumReached {
	if (isClosed) {
	    throw new FileQueue.EFileQueueError("Очередь закрыта");
	}
	try {
	    dbWork.writeObject(object);
	    // Counted only after a successful DB write, so a failed insert is not counted.
	    synchronized (this) { tagsInDBCount++; }
	} catch (SQLException e) {
	    log.info("Не удалось сохранить объект в бд \n" + LoggingUtils.dumpThrowable(e));
	    throw new FileQueue.EFileQueueError("Не удалось сохранить объект в бд \n", e);
	}
	// Checked after the write, so the object that crosses the limit is already stored when
	// EQueueMaximumReached is thrown.
	checkQueueSize();

    }

    @Override
    public void removeTopBufer() throws EQueueError, IOException, FileQueue.EFileQueueError {
	fileQueue.removeTopBufer();
    }

    /**
     * Класс потока считывания тегов из базы данных в файловую очередь. Поток
     * завершается по флагу stopRead.
     */
    private class ReadDBThread extends Thread {

	/** Время последней посылки. */
	private long lastSendTime = 0;
	/** Время максимального простоя, после которого теги забираются из БД. */
	private long period = Long.parseLong(System.getProperty("ru.g4.util.FileQueueProxy.request.tag.period", "1000"));

	public ReadDBThread() {
	    super();
	}

	@Override
	public void run() {

	    while (!stopRead) {
		try {
		    // Если время ожидания(посыла) превысило максимальное время или количество тегов уже больше нужного
		    if (tagsInDBCount >= objectBufferCount || System.currentTimeMillis() - lastSendTime > period) {

			// A batch is taken when a full buffer has collected (default 1000) or when more than
			// period ms (default 1000) have passed since the last transfer. lastSendTime starts at
			// 0, so the first pass fetches at once.
			List<QueueElement> listTags = dbWork.getBuffer();

			// The batch is written to files before removeBuffer, so a failed file write (IOException)
			// leaves the rows in the DB. EQueueMaximumReached comes after the batch is in the files,
			// so the rows are removed then too and the exception is thrown afterwards. An empty
			// batch leaves lastSendTime unchanged, so the next pass queries again.
			if (!listTags.isEmpty()) {
			    // Заносим в очередь.
			    EQueueMaximumReached queueFull = null;
			    try {
				putObjectsCollection(listTags);
			    } catch (EQueueMaximumReached e) {
				queueFull = e;
			    }
			    // Обновляем время
			    lastSendTime = System.currentTimeMillis();
			    // Удаляем буфер из базы данных
			    dbWork.removeBuffer();
			    // Уменьшаем количество тегов
			    synchronized (FileQueueProxy.this) { tagsInDBCount -= listTags.size(); }
			    if (queueFull != null) {
				throw queueFull;
			    }
			}

		    }
		    // Pause between passes, 100 ms by default.
		    sleep(READ_THREAD_SLEEP_PERIOD);

		} catch (SQLException e) {
		    // Errors are logged and the loop goes on. Only stopRead ends it.
		    log.info("Ошибка при работе с БД \n" + LoggingUtils.dumpThrowable(e));
		} catch (IOException e) {
		    log.info("Ошибка при работе с потоками \n" + LoggingUtils.dumpThrowable(e));
		} catch (ClassNotFoundException e) {
		    log.info("Ошибка! Не удалось прочитать данные \n" + LoggingUtils.dumpThrowable(e));
		} catch (InterruptedException e) {
		    // The interrupt from close() lands here, and the loop then exits because stopRead is
		    // already set.
		    log.info("Ошибка при вызове sleep у нити чтения БД" + LoggingUtils.dumpThrowable(e));
		} catch (EQueueMaximumReached e) {
		    log.info("При попытке записать буфер файл на диске вылетело исключение. "
			    + LoggingUtils.dumpThrowable(e));
		    log.info("Приостанавливаем выборку тегов из БД 10 секунд");
		    // Очередь переполнена - повторная запись сразу не поможет,
		    // поэтому ждем.
		    try {
			sleep(10 * 1000);
		    } catch (InterruptedException e1) {
			log.info("Ошибка при вызове sleep у нити чтения БД \n" + LoggingUtils.dumpThrowable(e1));
		    }
		}
	    }
	}

    }

    @Override
    public void putObjectsCollection(List<QueueElement> list) throws IOException, EQueueMaximumReached {
	fileQueue.putObjectsCollection(list);
	// Also called from ReadDBThread, so a full file queue shows up there as EQueueMaximumReached.
	checkQueueSize();

    }

    /** Метод проверки максимального размера очереди. */
    @Override
    public void checkQueueSize() throws EQueueMaximumReached {
	// сперва проверим в файлах
	fileQueue.checkQueueSize();
	// тут мы проверяем в БД
	if ((MAX_OBJECT_IN_DB > 0) && (tagsInDBCount > MAX_OBJECT_IN_DB)) {
	    // The comparison is strict. With a limit of 5000, the exception comes once the count
	    // reaches 5001. The default of 0 turns this check off.
	    throw new EQueueMaximumReached("В промежуточной БД очереди слишком много тегов");
	}
    }

}
