/*
 * Keeps a first-in, first-out queue of Java-serialized objects as files in one directory. Writers
 * append objects to a current ".buffer.tmp" file, optionally gzip-compressed and DES-encrypted.
 * The file is closed and renamed to ".buffer" once it grows past the optimal size, or when a
 * reader reaches it. Readers take the head of directoryFileList, get its objects or raw bytes, and
 * then call removeTopBufer, which deletes the file or moves it aside. One ReentrantLock guards the
 * list, the open streams and the file names. A background thread fills and sorts the list after a
 * start delay, and a daemon timer raises the disk-full and file-count flags.
 */
package ru.g4.util;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import ru.g4.utils.log.LoggingUtils;
import ru.g4.utils.log.StandartLogFormater;

/**
 * 
 * Простейшая реализация очереди на основе файлов в ФС
 * запись объектов или список объектов. После каждой записи сбрасывает буфера.
 * 
 * 
 */

public class FileQueue<QueueElement>
	implements IQueue<QueueElement> {

  /**
	 * Флаг, для пользования zip сжатием
	 */
	public final static boolean USE_ZIP = Boolean.parseBoolean( System.getProperty("ru.g4.file_queue.user_zip", "true") );
	private final static String READ_BUFFERS_START_DELAY_PROPERTY = "ru.g4.file_queue.read_buffers_delay";
	/**
	 * Default start delay of the startup directory scan: 1000 * 90 = 90000 ms. It can be
	 * overridden by the property named above.
	 */
	private final static long   READ_BUFFER_START_DELAY_DEFAULT = 1000L * 90L;  //По умолчанию начинаем через 90сек чтение списка файлов
	
	/**
	 * Threshold in milliseconds, 5000 by default. A method that runs longer than this reports its
	 * timings to the "special" logger; the method's result does not change.
	 */
	private final static long MAX_METHOD_WORK_TIME = Long.parseLong( System.getProperty("ru.g4.file_queue.max_method_work_time", "5000"));
	/**
	 * When true, removed buffers are moved into the processedBuffers subdirectory instead of being
	 * deleted. The next flag does the same for unreadable buffers, using errorBuffers.
	 */
	private final static boolean REPLACE_REMOVED_BUFFERS = Boolean.parseBoolean( System.getProperty("ru.g4.file_queue.replace_removed_buffers", "false"));
	private final static boolean REPLACE_ERROR_BUFFERS = Boolean.parseBoolean( System.getProperty("ru.g4.file_queue.replace_error_buffers", "false"));
	private final static String DIR_FOR_REMOVED_BUFFERS = "processedBuffers";
	private final static String DIR_FOR_ERROR_BUFFERS   = "errorBuffers";
	/**
	 * Appended after BUFFER_NAME_SUFFIX, so a file being written is named
	 * "<millis>-<nanos>.buffer.tmp". Stripping this suffix gives the final name.
	 */
	private final static String TMP_BUFFER_SUFFIX = ".tmp";
	
	private final static String BUFFER_NAME_SUFFIX = ".buffer";
	
	/**
	 * Every maxObjectCount-th written object resets the ObjectOutputStream handle table; see
	 * checkObjectCountInStream.
	 */
	private long maxObjectCount = 100000L; 
	
  /**
   * Static, but each constructor reassigns it. The logger named after the most recently created
   * queue's directory is therefore used by all instances and by the static helpers.
   */
  private static Logger LOGGER = Logger.getLogger("FileQueue");
  private Logger specialLog = Logger.getLogger("special");
  private Logger errorLog;
  
  /**
   * Counts objects written since construction. It is never decreased when buffers are removed, and
   * it is not per file.
   */
  private long countElementsWriteInQueue = 0;
  
  /**
   * Каталог с буферами на диске.
   */
  private File dir;
  private boolean isClosed = false;
  /**
   * Size limit in bytes. It is compared with the output file size before each write, so a file can
   * exceed it by one write.
   */
  private int optimalBufferSize;     //Оптимальный размер бцфера
  private FileOutputStream fileOutputStream;
  private String outputFileName;
  private FileInputStream fileInputStream;
  private String inputFileName;
  private ObjectOutputStream objectOutputStream;
  /**
   * Set when a top buffer's content is handed out. Cleared whenever a new input stream is opened;
   * removeTopBufer only warns if it is false.
   */
  private boolean topBufferReaded = false;
  
  private Lock bufferLock = new ReentrantLock();
  /**
   * Full paths in read order; index 0 is the next buffer to read. It includes the current tmp
   * output file, so a reader can reach it.
   */
  private List<String> directoryFileList = new ArrayList<String>();
  /**
   * Set only by ReadBufferFileListTask after sorting. Until then reads return null and
   * getBufferCount returns 0.
   */
  private boolean bufferFilesReaded = false;
  
  private GZIPOutputStream gzipOutputStream;
  private FileHandler fh;
  private Timer checkDiskFreeSpaceTimer;
  
  /**
   * Both flags are written only by CheckDiskTask, so they can be up to about 60 s old when
   * checkQueueSize reads them.
   */
  private boolean diskFullFlag = false;
  private boolean maxFileCountFlag = false;
  
  private String processedBuffersDirPath;
  private String errorBuffersDirPath;
  
  protected FileQueue() {
    super();
  }

	/**
	 * The directory must already exist. Construction sets up logging, starts the delayed directory
	 * scan on its own thread and schedules the free-space timer.
	 */
	public FileQueue(File dir, int optimalBufferSize) {

    if (!(dir.exists() && dir.isDirectory())) {
      throw new EQueueError("Каталог " + dir.getAbsolutePath()
          + " должен существовать и быть каталогом");
    }
    this.dir = dir;

    this.optimalBufferSize = optimalBufferSize;
    LOGGER = Logger.getLogger("FileQueue." + dir.getName());
    LOGGER.fine("Создан буфер. Каталог: " + dir.getAbsolutePath()
        + " оптимальный размер: " + optimalBufferSize);
    
    this.errorLog = Logger.getLogger("FileQueue.error." + dir.getName());
    errorLog.setUseParentHandlers(true);
    
    processedBuffersDirPath = dir.getAbsolutePath()+File.separator+DIR_FOR_REMOVED_BUFFERS;
    errorBuffersDirPath = dir.getAbsolutePath()+File.separator+DIR_FOR_ERROR_BUFFERS;
    
    {
    	//Настраиваем логгер для регистрации ошибок работы с буферами
			String logDir = dir+File.separator+"logs";
			File logDirFile = new File(logDir);
			if (!logDirFile.exists()) {
				logDirFile.mkdirs();
			}
			
	    File f = new File(logDir+File.separator+"error.buffer.log");
	    try {
	    	// Limit 0x80000 = 524288 bytes per log file, two files in rotation, appending to
	    	// existing content.
	    	fh = new FileHandler(f.getCanonicalPath(), 0x80000, 2, true);
				fh.setEncoding("utf-8");
				fh.setFormatter(new StandartLogFormater());
				errorLog.addHandler(fh);
			} catch (Throwable e) {
				LOGGER.warning("Ошибка настройки логгера записи ошибок удаления буферов.\n"+LoggingUtils.dumpThrowable(e));
			}
    }
    
    // USE_CIPHER is a static field, so it is already initialized here even though it is declared
    // below.
    if (USE_CIPHER) {
    	generateSecretKey();
    }
    
    /**
     * Читаем список файлов в фоновом потоке.
     */
    Thread thread = new Thread(new ReadBufferFileListTask(), dir.getName()+"_readFiles");
    thread.start();
    
		checkDiskFreeSpaceTimer = new Timer("FileQueue.CheckDiskFreeSpaceTimer", true);
		// First check after 100 ms, then every 60000 ms. The timer thread is a daemon, and close()
		// cancels it.
		checkDiskFreeSpaceTimer.schedule(new CheckDiskTask(), 100, 60000);
		
  }
	
	/**
	 * Флаг, для пользования шифрованием
	 */
	public final static boolean USE_CIPHER = Boolean.parseBoolean( System.getProperty("ru.g4.file_queue.use_cipher", "false") );
	private final static String CIPHER_ALGORITHM = "DES";
	private final static String CIPHER_KEY = Utils.CIPHER_KEY;
	private SecretKey key;
	/**
	 * DESKeySpec uses the first 8 bytes of CIPHER_KEY in the platform default charset. If any step
	 * fails, only a severe log line is written and key stays null.
	 */
	private void generateSecretKey(){
		DESKeySpec dks;
		try {
			dks = new DESKeySpec(CIPHER_KEY.getBytes());
	    SecretKeyFactory skf = SecretKeyFactory.getInstance(CIPHER_ALGORITHM);
      key = skf.generateSecret(dks);
		} catch (NoSuchAlgorithmException | InvalidKeyException
				| InvalidKeySpecException e1) {
			LOGGER.severe("Ошибка при генерации секретного ключа для шифрования "+e1.getMessage());
		}
	}
  
  @Override
  public int getBufferCount() {
  	bufferLock.lock();
  	long startTime = System.currentTimeMillis();
  	try {
    	// Returns 0 while the scan is pending, even when buffer files exist on disk.
    	if (!bufferFilesReaded) {
    		//Чтение первоначального списка файлов еще не завершено.
    		return 0;
    	}
    	// The count includes the tmp file currently being written.
    	return directoryFileList.size();
    } finally {
    	bufferLock.unlock();
    	long workTime = System.currentTimeMillis() - startTime;
    	if (workTime>MAX_METHOD_WORK_TIME) {
    		specialLog.info("Слишком долго работал метод FileQueue.getBufferCount(). workTime="+workTime);
    	}
    }
  }
  
  @Override
  public long getElementsInQueue() {
  	// Read without the lock.
  	return countElementsWriteInQueue;
  }

	/**
	 * Writes one object to the current buffer, opening or rolling over the file first. It flushes
	 * each stream layer down to the file after the write.
	 */
	@Override
	public void putObject(QueueElement object)
			throws IOException, EFileQueueError, EQueueMaximumReached {
    
		long start = System.currentTimeMillis();
		if (isClosed) {
			throw new EFileQueueError("Очередь закрыта");
		}
    
    bufferLock.lock();
    long mark1 = System.currentTimeMillis();
    try {
      // Closes the file if it is past the optimal size, then makes sure an output stream is open.
      checkBuffer();
      long mark2 = System.currentTimeMillis();
      objectOutputStream.writeObject(object);
      countElementsWriteInQueue++;
      objectOutputStream.flush();
      if (USE_ZIP) { gzipOutputStream.flush(); }
      fileOutputStream.flush();
      checkObjectCountInStream();
      long end = System.currentTimeMillis();
      if (end-start>MAX_METHOD_WORK_TIME) {
      	specialLog.info("Долгая запись в буфер time = "+(end-start)+" lockTime = "+(mark1-start)+" checkBuffer="+(mark2-mark1)+" writeTime = "+(end-mark2));
      }
      // Runs after the write, so when EQueueMaximumReached is thrown the object is already stored.
      checkQueueSize();
    } catch (IOException ex) {
      System.err.println("Ошибка записи объекта в файл: " + outputFileName + "\n"
          + LoggingUtils.dumpThrowable(ex));
      // The output stream is left open, and the next call writes to the same file.
      throw ex;
    } finally {
      bufferLock.unlock();
    }
  }

  /**
   * Stores the bytes exactly as given as a complete new ".buffer" file, without the zip or cipher
   * layers and without a tmp stage.
   */
  @Override
  public void putBuffer(byte[] buffer) throws IOException, EFileQueueError, EQueueMaximumReached {
  	if (isClosed) {
			throw new EFileQueueError("Очередь закрыта");
		}
  	
  	long startTime = System.currentTimeMillis();
  	bufferLock.lock();
  	long mark1 = System.currentTimeMillis();
  	long mark2=0, mark3=0, mark4 = 0;
  	try {
    	// Closes and renames the current tmp file first so it stays ahead of the new file in the
    	// list.
    	closeCurrentOutputBuffer();
    	mark2 = System.currentTimeMillis();
    	outputFileName = nextBufferName(); //открываем новый файл склада
    	LOGGER.fine("Открывается новый буфер: " + outputFileName);
    	fileOutputStream = new FileOutputStream(outputFileName);
    	// The name is listed before the bytes are written, so it stays in the list even if the
    	// write fails.
    	directoryFileList.add(outputFileName);
    	mark3 = System.currentTimeMillis();
    	fileOutputStream.write( buffer );
    	fileOutputStream.flush();
    	fileOutputStream.close();
    	mark4 = System.currentTimeMillis();
    	// Clearing these fields makes the next putObject open a fresh tmp file instead of reusing
    	// this one.
    	fileOutputStream = null;
      if (USE_ZIP) { gzipOutputStream = null; }
      outputFileName = null;
      checkQueueSize();
  	} catch (IOException ex) {
  		System.err.println("Ошибка записи объекта в файл: " + outputFileName + "\n"
        + LoggingUtils.dumpThrowable(ex));
  		closeCurrentOutputBuffer();
    	throw ex;
  	} finally {
    	bufferLock.unlock();
    	long workTime = System.currentTimeMillis() - startTime;
    	if (workTime>MAX_METHOD_WORK_TIME) {
    		specialLog.info("Слишком долго работал метод FileQueue.putBuffer. workTime="+workTime+" lockTime="+(mark1-startTime)+" closeTime="+(mark2-mark1)+" openTime="+(mark3-mark2)+" write="+(mark4-mark3));
    	}
  	}
  }
  
  @Override
  public byte[] getTopBufferAsByteArray() {
  	bufferLock.lock();
  	long start = System.currentTimeMillis();
  	try {
    	if (!bufferFilesReaded) { return null; }
    	// Opens or reopens the head buffer. Each call re-reads it from the start until
    	// removeTopBufer is called.
    	checkTopBuffer();
	  	if (fileInputStream == null) {
	  		return null; //буфер не из чего не складывается
	  	}
	  	topBufferReaded = true;
  		// For a FileInputStream this is the number of unread bytes, which is the whole file since
  		// it was just opened.
  		long bufferSize = fileInputStream.available();
  		// Only logs; the read still goes ahead.
  		if (bufferSize>256*1024*1024) {
  			errorLog.warning("Размер буфера превышает 256Mb, отказываюсь с ним работать");
  		}
  		
  		byte[] buffer = new byte[(int) bufferSize];
  		// A single read call; a short read is only logged, and the rest of the array stays zero.
  		if (fileInputStream.read(buffer) != buffer.length) {
  			errorLog.warning("Из буфера прочитано байтов меньше чем ожидалось.");
  		}
  		return buffer;
    } catch (IOException e) {
    	errorLog.warning("Ошибка при чтении буфера файл будет удален \n"+LoggingUtils.dumpThrowable(e));
    	// The lock is reentrant, so this nested call can lock again. The file is deleted, or moved
    	// to processedBuffers when REPLACE_REMOVED_BUFFERS is set.
    	removeTopBufer();
	    return null;
    } finally {
    	bufferLock.unlock();
    	long workTime = System.currentTimeMillis() - start;
    	if (workTime>MAX_METHOD_WORK_TIME) {
    		LOGGER.info("Слишком большое время работы метода FileQueue.getTopBufferAsByteArray. workTime="+workTime);
    	}
    }
  }

	@Override
	public List<QueueElement> getTopBuffer() {
		
		// Created before locking so the error paths can return the objects read so far.
		List<QueueElement> result = new ArrayList<QueueElement>();
		
		bufferLock.lock();
		long startTime = System.currentTimeMillis();
		try {

			// null means there is nothing to read or the list is not ready yet. An empty list can
			// mean a buffer that failed to read.
			if (!bufferFilesReaded) { return null; }
			checkTopBuffer();
			if (fileInputStream == null) {
				return null; // буфер не из чего не складывается
			}
			topBufferReaded = true;
			
			ObjectInputStream objectInputStream = Utils.openObjectInputStream(fileInputStream);
			
			try {
				try {
					// The loop ends only with EOFException; other IOExceptions go to the outer
					// catch.
					while (true) {
						result.add((QueueElement) objectInputStream.readObject());
					}
				} catch (EOFException ex) {
					// нормальное завершение чтения
				}
			} catch (ClassNotFoundException | ClassCastException ex) {
				LOGGER.severe("Не могу прочитать данные из буфера\n"
						+ LoggingUtils.dumpThrowable(ex));
				// Unless moving is enabled, the class or cast failure is rethrown as EQueueError
				// after the finally closes the stream.
				if (!REPLACE_ERROR_BUFFERS) {
					throw new EQueueError("Не могу прочитать данные из буфера", ex);
				}
				// The list entry and the open stream stay. On the next call, checkTopBuffer
				// reopens inputFileName, which is now missing. pointInputBufferToFile then drops
				// the name, and that call returns null; the call after it reaches the next buffer.
				File bufferFile = new File(inputFileName);
				if (!replaceFile(bufferFile, new File(errorBuffersDirPath
						+ File.separator + bufferFile.getName()))) {
					errorLog
							.warning("Не могу переместить файл с битым буфером: "
									+ inputFileName);
				}
			} finally {
				objectInputStream.close();
			}
		} catch (IOException | InvalidKeyException
				| NoSuchAlgorithmException | NoSuchPaddingException ex) {
			errorLog
					.info("Ошибка при чтении верхнего буфера в очереди. Файл "
							+ inputFileName
							+ " будет удален \n"
							+ LoggingUtils.dumpThrowable(ex));
			// Moving keeps the list entry, which is dropped later the same way as above. Otherwise
			// removeTopBufer removes the entry and the file.
			if (REPLACE_ERROR_BUFFERS) {
				File bufferFile = new File(inputFileName);
				if (!replaceFile(bufferFile, new File(errorBuffersDirPath
						+ File.separator + bufferFile.getName()))) {
					errorLog
							.warning("Не могу переместить файл с битым буфером: "
									+ inputFileName);
				}
				// Returns the objects decoded before the failure, possibly none.
				return result;
			}

			removeTopBufer();
			return result;
		} finally {
			bufferLock.unlock();
			long workTime = System.currentTimeMillis() - startTime;
			if (workTime > MAX_METHOD_WORK_TIME) {
				specialLog
						.info("Слишком долго работал метод FileQueue.getTopBuffer. workTime="
								+ workTime);
			}
		}
		
		// Reached after a normal EOF or after a corrupt buffer has been moved.
		return result;
	}

  /**
   * Requires a buffer opened by checkTopBuffer. It drops the list head rather than searching for
   * inputFileName, then deletes or moves the file.
   */
  @Override
  public void removeTopBufer() throws EFileQueueError {
  	bufferLock.lock();
  	long startTime = System.currentTimeMillis();
  	try {	
    	if (!bufferFilesReaded) {
    		throw new EFileQueueError("Список буферов на диске еще не прочитан");
    	}
    	// Removal still goes ahead; the flag only affects logging.
    	if (!topBufferReaded) {
    		errorLog.warning("Удаляется буфер который ни разу не читался.");
    	}
    	if (fileInputStream == null) {
    		errorLog.warning("Команда на удаление, а буфера нет.");
    		return;
    	}
    	if (inputFileName == null) {
    		errorLog.warning("Нет буфера на удаление");
    		return;
    	}
    	
    	LOGGER.fine("Удаляем верхний буфер "+inputFileName);
    	String lastRemovedBuffer = directoryFileList.remove(0);
    	// The same name can be listed twice: once by a write and once by the startup directory
    	// scan. After sorting, the copies are adjacent, so one extra head entry is dropped.
    	if (!directoryFileList.isEmpty() && lastRemovedBuffer.equals(directoryFileList.get(0))) {
    		//второй дубликат с тем же буфером
    		directoryFileList.remove(0);
    		LOGGER.fine("Удаляем второй дубликат буфера в списке");
    	}
  	} finally {
  		bufferLock.unlock();
  	}
  	
  	// Closing and deleting the file happen after the lock is released.
  	try {
  		closeCurrentInputBuffer();
  		if (REPLACE_REMOVED_BUFFERS) {
  			File bufferFile = new File(inputFileName);
  			if (!replaceFile(bufferFile, new File(processedBuffersDirPath+File.separator+bufferFile.getName()) )) {
  				errorLog.warning("Не могу переместить файл со старым буфером: "+inputFileName);
  			}
    	} else {
    		if (!(new File(inputFileName)).delete()) {
    			errorLog.warning("Не могу удалить файл со старым буфером: "+inputFileName);
    		}
    	}
  		// Cleared so checkTopBuffer picks the new list head next time.
  		inputFileName = null;
  	} finally {
    	long workTime = System.currentTimeMillis() - startTime;
    	if (workTime>MAX_METHOD_WORK_TIME) {
    		specialLog.info("Слишком долго работал метод FileQueue.removeTopBufer. workTime="+workTime);
    	}
  	}
  }
	
	@Override
  public void putObjectsCollection(List<QueueElement> list) throws IOException, EQueueMaximumReached {
    bufferLock.lock();
    try {
      checkBuffer();
      for (QueueElement elem : list) {
        objectOutputStream.writeObject(elem);
        countElementsWriteInQueue++;
        // Checked per element, so a reset can happen in the middle of the batch.
        checkObjectCountInStream();
      }
      objectOutputStream.flush();
      if (USE_ZIP) { gzipOutputStream.flush(); }
      fileOutputStream.flush();
      closeCurrentOutputBuffer();
      checkQueueSize();
    } finally {
      bufferLock.unlock();
    }

  }
	
	
	/**
	 * Выбрасывает исключение в случае переполнения очереди
	 * - места на диске мало
	 * - превышено кол-во буферов в очереди
	 * @throws EQueueMaximumReached 
	 */
	@Override
	public void checkQueueSize() throws EQueueMaximumReached {
		// The flags come from the timer; this method does no disk checks of its own.
		if (diskFullFlag) {
			throw new EQueueMaximumReached("Место на диске заканчивается");
		}
		if (maxFileCountFlag) {
			throw new EQueueMaximumReached("Слишком много файлов в очереди");
		}
	}
	
	/**
	 * The value is used as a modulus in checkObjectCountInStream, so it must be positive; zero
	 * would cause division by zero there.
	 */
	public void setMaximumObjectCount(long maxCount){
		if(maxCount>0){
			maxObjectCount = maxCount;
		}
		else throw new EFileQueueError("Количество объектов должно быть больше 0!");		
	}
  
  /**
	 * Закрываем все потоки и текущий буфер.
	 * После этого обратно очередь не откроется.
	 */
	@Override
	public void close() {
  	// Marks the queue closed, stops the timer, detaches the error log handler and closes the
  	// streams. putObject and putBuffer then throw EFileQueueError.
  	bufferLock.lock();
  	long startTime = System.currentTimeMillis();
		try {
		  isClosed = true;
		  checkDiskFreeSpaceTimer.cancel();
		  if (fh != null) { errorLog.removeHandler(fh); fh.close(); }
	    closeCloseable(fileInputStream);
	    fileInputStream = null;
	    // Closing the object stream also closes the gzip, cipher and file streams beneath it; the
	    // later close of fileOutputStream then has nothing more to do.
	    closeCloseable(objectOutputStream);
	  	objectOutputStream = null;
	  	closeCloseable(fileOutputStream);
	    fileOutputStream = null;
	    if (USE_ZIP) {
      	gzipOutputStream = null;
      }
	    // The rename keeps the written data as a regular buffer. The startup scan moves any
	    // remaining ".tmp" file to errorBuffers instead of queueing it.
	    if (outputFileName!=null && outputFileName.endsWith(TMP_BUFFER_SUFFIX)) {
	    	File outputFile = new File(outputFileName);
	    	String newFileName = outputFileName.substring(0,outputFileName.length()-TMP_BUFFER_SUFFIX.length());
	    	outputFile.renameTo(new File(newFileName));
	    }
		} finally {
	    bufferLock.unlock();
	    long workTime = System.currentTimeMillis() - startTime;
    	if (workTime>MAX_METHOD_WORK_TIME) {
    		specialLog.info("Слишком долго работал метод FileQueue.close. workTime="+workTime);
    	}
		}
	}

  @Override
  public int getOptimalBufferSize() {
    return optimalBufferSize;
  }

  @Override
  public boolean isClosed() {
    return isClosed;
  }

  @Override
  public String getOutputFileName() {
    return outputFileName;
  }

  @Override
  public String getInputFileName() {
    return inputFileName;
  }

  @Override
  public boolean isTopBufferReaded() {
    return topBufferReaded;
  }

  @Override
  public File getDir() {
    return dir;
  }

  /**
   * Периодически сбрасывает таблицу ссылок потока записи объектов.
   */
  private void checkObjectCountInStream() throws IOException {
    // With the default 100000, resets happen after objects 100000, 200000 and so on. Resetting
    // lets the stream release its references to already written objects.
    if (countElementsWriteInQueue % maxObjectCount == 0) {
      objectOutputStream.reset();
      LOGGER.info("Сделали reset потоку записи!");
    }    
  }

  private String nextBufferName() {
    // Gives "<dir>/<currentTimeMillis>-<nanoTime>.buffer". The startup scan sorts by these names,
    // which start with the creation time.
    return dir.getAbsolutePath() + File.separator + System.currentTimeMillis()+"-"+ System.nanoTime()+ BUFFER_NAME_SUFFIX;
  }
  
  private String  nextTmpBufferName(){
  	return nextBufferName()+TMP_BUFFER_SUFFIX;
  }

  /**
   * Проверяет необходимость закрытия текущего буфера и создания нового.
   * 
   * @throws IOException 
   */
  private void checkBuffer() throws IOException {
  	long start = System.currentTimeMillis();
  	// The channel size counts bytes already flushed to disk. With zip enabled, that is the
  	// compressed size.
  	if (fileOutputStream != null && fileOutputStream.getChannel().size() > optimalBufferSize) {
  		LOGGER.fine("Размер буфера " + fileOutputStream.getChannel().size() + " превысил оптимальный " + optimalBufferSize + ", буфер закрывается.");
  		closeCurrentOutputBuffer();
    }
  	long mark1 = System.currentTimeMillis();
    openNewBuffer();
    long end = System.currentTimeMillis();
    if (end-start>MAX_METHOD_WORK_TIME) {
    	specialLog.info("Время работы FileQueue.checkBuffer слишком большое = "+(end-start)+"  closeBufferTime = "+(mark1-start)+" openBufferTime="+(end-mark1));
    }
  }

  /**
   * Проверяет открыт ли файл и создает его если не открыт
   * 
   * @throws FileNotFoundException
   * @throws IOException
   */
  private void openNewBuffer() throws FileNotFoundException, IOException {

    // Stream layering is object, then gzip, then cipher, then file. Data is compressed before it
    // is encrypted, and each layer is optional by flag. Creating the ObjectOutputStream writes its
    // header at once.
    if (null == this.fileOutputStream) {
      
      //Сначала открываем tmp буфер
      outputFileName = nextTmpBufferName();
      LOGGER.fine("Открывается новый буфер: "+outputFileName);
      fileOutputStream = new FileOutputStream(outputFileName);
      
      if (USE_ZIP) {
      	if (USE_CIPHER) {
      		try {
            Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
            c.init(Cipher.ENCRYPT_MODE, key);
            gzipOutputStream = new GZIPOutputStream(new CipherOutputStream(fileOutputStream, c));
            objectOutputStream = new ObjectOutputStream(gzipOutputStream);
      			
						
					} catch (NoSuchAlgorithmException | NoSuchPaddingException
							| InvalidKeyException e) {
						// Only a warning is logged here; objectOutputStream is not assigned on
						// this path.
						LOGGER.warning(e.getMessage());
					}
      	} else {
      		gzipOutputStream = new GZIPOutputStream(fileOutputStream);
	        objectOutputStream = new ObjectOutputStream(gzipOutputStream);
	        
      	}
      } else if (USE_CIPHER) {
      	try {
  	      Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
  	      c.init(Cipher.ENCRYPT_MODE, key);
					objectOutputStream = new ObjectOutputStream(new CipherOutputStream(fileOutputStream, c));
					
				} catch (NoSuchAlgorithmException | NoSuchPaddingException
						| InvalidKeyException e) {
					LOGGER.warning(e.getMessage());
				}
			} else {
      	objectOutputStream = new ObjectOutputStream(fileOutputStream);
      }
      
      // The tmp name is appended at the end, so it becomes readable once it reaches the head.
      directoryFileList.add(outputFileName);
    }
  }

  /**
   * Closes the writer and renames "x.buffer.tmp" to "x.buffer". The list entry is swapped to the
   * final name, which is appended at the end. IOExceptions on close are only logged.
   */
  private void closeCurrentOutputBuffer() {
    try {
    	LOGGER.fine("Закрываем outputBuffer outputFilename = "+outputFileName);
      if (null != objectOutputStream) {
        objectOutputStream.close();
      }
      if (null != fileOutputStream) {
        fileOutputStream.close();
      }
    } catch (IOException e) {
      LOGGER.info("Ошибка при закрытии текущего потока записей \n"
          + LoggingUtils.dumpThrowable(e));
    }

    objectOutputStream = null;
    fileOutputStream = null;
    if (USE_ZIP) {
    	gzipOutputStream = null;
    }
    
    if ( outputFileName!= null && outputFileName.endsWith(TMP_BUFFER_SUFFIX)) {
    	File outputFile = new File(outputFileName);
    	String newFileName = outputFileName.substring(0,outputFileName.length()-TMP_BUFFER_SUFFIX.length());
    	// The return value of renameTo is not checked here.
    	outputFile.renameTo(new File(newFileName));
    	
    	directoryFileList.remove(outputFileName); //находим tmp буфер находящийся в очереди и заменяем его обычным
    	directoryFileList.add(newFileName);    	 	
    }
    
    outputFileName = null;
  }

  /**
   * Проверяет тот ли faile читаер открыт
   */
  private void checkTopBuffer() {
    if (fileInputStream != null) {
      closeCurrentInputBuffer();
      pointInputBufferToFile(inputFileName);
      return;
    }

    if (directoryFileList.isEmpty()) {
      return;
    }
    String topBufferFromList = directoryFileList.get(0);
    if (fileOutputStream != null && outputFileName != null
        && outputFileName.equals(topBufferFromList)) {
      // Запрос на чтение из текущего тмп буфера - закрываем его
      
      LOGGER.fine("Запрос на чтение из текущего буфера\n" +
      		"делаем текущий буфер на запись, буфером на чтение");
      
    	String bn = outputFileName;
    	closeCurrentOutputBuffer();
    	// Strips ".tmp", matching the rename just done by closeCurrentOutputBuffer.
    	bn = bn.substring(0,bn.length()-TMP_BUFFER_SUFFIX.length());
    	pointInputBufferToFile(bn);
    } else {
      pointInputBufferToFile(topBufferFromList);
    }
  }

  /**
   * Sets inputFileName and clears topBufferReaded only on success. A missing file is logged and
   * removed from the list, and the previous inputFileName stays as it was.
   */
  private void pointInputBufferToFile(String fileName) {
    LOGGER.fine("Создаем inputStream для файла " + fileName);
    try {
      fileInputStream = new FileInputStream(fileName);
      inputFileName = fileName;
      topBufferReaded = false;
    } catch (FileNotFoundException e) {
      errorLog.info("Не найден файл очереди " + fileName + " \n"
          + LoggingUtils.dumpThrowable(e));
      directoryFileList.remove(fileName);
    }
  }

  /**
   * Callers invoke this only when fileInputStream is non-null; the field is nulled even if close
   * fails.
   */
  private void closeCurrentInputBuffer() {
    try {
      LOGGER.fine("Закрываем текущий буфер inputFileName = "+inputFileName);
      fileInputStream.close();
    } catch (IOException e) {
      errorLog.info("Ошибка при закрытии потока чтения файла");
    } finally {
      fileInputStream = null;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    // Closes the queue when the garbage collector finalizes it, if close() was not called earlier.
    close();
    super.finalize();
  }

  /**
   * Ignores null and logs close failures, so close() can release every stream even if one fails.
   */
  private static void closeCloseable(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException ex) {
        LOGGER.info("Ошибка при финализации объекта: " + LoggingUtils.dumpThrowable(ex));
      }
    }
  }
  
  /**
   * Перемещает файл по новому пути.
   * 
   * @param sourceFile
   * @param destFile
   * @return false если файл перенести не удалось.
   */
  private static boolean replaceFile(File sourceFile, File destFile) {
    LOGGER.finest("replaceFile "+sourceFile.getAbsolutePath()+" -> "+destFile.getAbsolutePath());
    File parentFile = destFile.getParentFile();
    if (!parentFile.exists()) {
      parentFile.mkdirs();
    }
    
    return sourceFile.renameTo(destFile);
  }

  /**
   * Unchecked, since it extends Error. It is thrown for a closed queue, for removal before the
   * scan has finished and for a non-positive maximum object count.
   */
  public static class EFileQueueError extends Error {
    private static final long serialVersionUID = 1L;

    public EFileQueueError(String message) {
      super(message);
    }

    public EFileQueueError(String message, Throwable cause) {
      super(message, cause);
    }

  }
  
  /**
   * Проверяет наличие свободного места на диске для данной очереди
   *
   */
  private class CheckDiskTask extends TimerTask {

		@Override
		public void run() {
			// Each flag is the negation of the matching Utils check, so checkQueueSize throws once
			// a check returns false. The list size is read without the lock.
			FileQueue.this.diskFullFlag = !Utils.checkDiskFreeSpaceForJVM6(FileQueue.this.dir);
			FileQueue.this.maxFileCountFlag = !Utils.checkQueueBufferCount(FileQueue.this.directoryFileList.size());
		}
  	
  }
  
  /**
   * Процедура первоначального чтения файлов.
   * Определяет и упорядочивает существующие файлы буферов,
   * tmp буферы перемещает в каталог битых буферов.
   */
  private class ReadBufferFileListTask implements Runnable{

		@Override
		public void run() {
			// Runs before the try, so the list stays unread for the whole delay, 90 s by default.
			delayBeforeStart();
			
      try {
        String[] list = dir.list();
        // If dir.list() returns null or anything below throws, bufferFilesReaded never becomes
        // true, and reads keep returning null.
        if (list != null) {
          LOGGER.info("Всего в папке буферов найдено "+list.length+" файлов");
          analyzeFileBufferName(list);

          specialLog.info("Начало сортировки файлов буфера "+dir.getAbsolutePath());
          bufferLock.lock();
          try {
            // Sorting under the lock also orders the names that writers added while the scan was
            // running.
            Collections.sort(directoryFileList);
          } finally {
          	bufferLock.unlock();
          	specialLog.info("Конец сортировки файлов буфера "+dir.getAbsolutePath());
          }
          LOGGER.info("В каталоге с буферами буферов: " + directoryFileList.size());
          
          if (LOGGER.isLoggable(Level.FINE) && !directoryFileList.isEmpty() ) {
            LOGGER.fine("Первый в очереди: "+directoryFileList.get(0)+"\n"+
                        "Последний в очереди: "+directoryFileList.get(directoryFileList.size()-1));
          }
          
          bufferFilesReaded = true;
        }
      } catch (Throwable ex) {
        LOGGER.warning("Не удалось прочитать список файлов папки "
            + dir + "\n" + LoggingUtils.dumpThrowable(ex));
      }		
		}

		/**
		 * Метод анализирует имена буферов проверяет их на наличие tmp буферов
		 * и буферов в буфере вывода(outputFileName) и заносит их в список.
		 */
		private void analyzeFileBufferName(String[] list) {
			// Files ending in ".buffer" are queued unless they are the current output file. A
			// ".buffer.tmp" name ends in ".tmp", so it goes to the second branch and is moved to
			// errorBuffers unless this queue is writing it. Other entries, such as the logs
			// directory, are ignored.
			for (String fname : list) {
        try {
          if (LOGGER.isLoggable(Level.FINE)) { LOGGER.fine("Обрабатываем файл " + fname); }
          String fullFName = dir.getAbsolutePath() + File.separator + fname;

          if (fname.endsWith(BUFFER_NAME_SUFFIX)) {
            bufferLock.lock();
            try {
              if (!(outputFileName != null && outputFileName
                      .equals(fullFName))) {
                directoryFileList.add(fullFName);
                if (LOGGER.isLoggable(Level.FINE)) { LOGGER.fine("\t + добавили"); }
              }
            } finally {
              bufferLock.unlock();
            }
          } else if (fname.endsWith(TMP_BUFFER_SUFFIX)) {
            if (!(outputFileName != null && outputFileName
                .equals(fullFName))) {
              File sourceFile = new File(fullFName);
              
              if (!replaceFile(sourceFile, new File(errorBuffersDirPath+File.separator+sourceFile.getName()) )) {
                LOGGER.warning("Не удалось переместить буфер tmp " 
                        + sourceFile);
              }
            }
          }

        } catch (Throwable ex) {
          // The error is caught per file, so one bad entry does not stop the scan of the others.
          LOGGER.warning("Не удалось обработать файл буфера "
              + fname + "\n" + LoggingUtils.dumpThrowable(ex));
        }
      }
			
		}

		/**
		 * Ждем перед началом чтения файлов.
		 *
		 */
		private void delayBeforeStart() {
			try {
				String propertyValue = System.getProperty(
						READ_BUFFERS_START_DELAY_PROPERTY, String
								.valueOf(READ_BUFFER_START_DELAY_DEFAULT));
				// Falls back to the default when the property is not a whole number, for example
				// "90s".
				long startDelay = READ_BUFFER_START_DELAY_DEFAULT;
				try {
					startDelay = Long.parseLong(propertyValue);
				} catch (NumberFormatException ex) {
					LOGGER.warning("Неверно задано значение свойства "
							+ READ_BUFFERS_START_DELAY_PROPERTY + "=" + propertyValue
							+ ". Не целое число");
					LOGGER
							.info("Будет использоваться значение по умолчанию ="
									+ startDelay);
				}
				Thread.sleep(startDelay);
			} catch (InterruptedException e) {
				// An interrupt only shortens the wait; the scan still runs afterwards.
				LOGGER.warning("Нить чтения списка файлов \""
						+ Thread.currentThread().getName() + "\" была прервана");
			}
		}
  	
  }
  
}
