package ru.g4.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import ru.g4.utils.system.SystemUtils;

/**
 * Static helpers only. The private constructor prevents instances.
 */
public class Utils {
  /**
   * Коэффициент определяющий максимальный размер внутреннего буфера очереди
   */
  public static final long MAX_BUFFERS_COUNT = Long.parseLong(System.getProperty("ru.g4.jrde.max_internal_buffer_size", "200000"));
  /**
   * Минимальное кол-во свободного места после записи очередного буфера
   */
  public static final long MINIMUM_FREE_SPACE = Long.parseLong(System.getProperty("ru.g4.jrde.minimum.disk.free.space", "0"));

  /**
   * Кол-во буферов, которое будет закачано в оперативную память из БД при
   * создании очереди
   */
  public static final long RESTORE_BUFFERS_SIZE = Long.parseLong(System.getProperty("ru.g4.jrde.max_internal_buffer_size_restore", "150000"));
  
  /**
   * This is read once at class load. Changing the property afterwards has no effect.
   */
  public static final boolean USE_CIPHER = Boolean.parseBoolean(System.getProperty("ru.g4.file_queue.use_cipher", "false"));
  
  private static final String CIPHER_ALGORITHM = "DES";
  static final String CIPHER_KEY = System.getProperty("ru.g4.file_queue.cipher_key", "CHANGEME");
  private static SecretKey key;
  /**
   * Статические данные для шифравания
   */
  static {
    if(USE_CIPHER){
      try{
        DESKeySpec dks = new DESKeySpec(CIPHER_KEY.getBytes());
        SecretKeyFactory skf = SecretKeyFactory.getInstance(CIPHER_ALGORITHM);
        key = skf.generateSecret(dks);
      } catch (NoSuchAlgorithmException e) {
      } catch (InvalidKeyException e) {
      } catch (InvalidKeySpecException e) {
      }
    }
  }
  private Utils(){
    
  }
  
  /**
   * Конвертация системной даты java в дату Windows
   * 
   * @param javaTime 
   *          Время в милисекундах
   * @return Время в формате Windows (в интервалах по 100 нс)
   */
  public static long convertJavaTimeToWindowsFileTime(long javaTime) {
    // Each millisecond is 10000 ticks of 100 ns. For example, 0 gives 116444736000000000 and 1000
    // gives 116444736010000000. The product overflows once javaTime * 10000 exceeds
    // Long.MAX_VALUE.
    return (116444736000000000L + (javaTime*10000L));
  }
  
  /**
   * Конвертация даты Windows в системную дату java
   * 
   * @param winFileTime
   *          Время в интервалах по 100 нс
   * @return Время в милисекундах
   */
  public static long convertWindowsFileTimeToJavaTime(long winFileTime) {
    // Integer division drops the sub-millisecond ticks. For example, 116444736000009999 gives 0.
    return (winFileTime - 116444736000000000L) / 10000L;
  }
  
  /**
   * Выдает колстэк
   */
  public static String dumpCallStack() {
    StringBuffer sb = new StringBuffer();
    // A new exception captures the current stack. Index 0 is this method, and the loop stops
    // before it. Output runs from the outermost caller inward, indenting one more space per level.
    Exception ex = new Exception();
    StackTraceElement[] cs = ex.getStackTrace();
    String indent = "";
    for (int i = cs.length - 1; i > 0; i--) {
      sb.append(indent);
      sb.append(cs[i].getClassName()).append(" (").append(cs[i].getMethodName()).
        append(" : ").append(cs[i].getLineNumber()).append(")");
      sb.append("\n");
      indent = indent + " ";
    }
    return sb.toString();
  }
  
  /**
   * Проверка достаточности свободного места на диске
   * 
   * @deprecated используйте {@link #checkDiskFreeSpaceForJVM6(File)}
   * @param path папка в которой или на диск которой записываем 
   * @return признак того что запись возможно продолжать
   * @throws IOException
   */
  @Deprecated
  public static boolean checkDiskFreeSpace(String path) throws IOException {
  	// Delegates to the File version, which never throws IOException.
  	return checkDiskFreeSpaceForJVM6(new File(path));
  }



  /**
   * Проверка достаточности свободного места на диске
   * 
   * @param dir папка в которой или на диск которой записываем 
   * @return признак того что запись возможно продолжать
   */
  public static boolean checkDiskFreeSpaceForJVM6(File dir) {
  	// Before Java 6, File.getFreeSpace does not exist, so the check always passes.
  	if(SystemUtils.is1_6OrHigher()) {
  		// A limit of 0 (the default) or less disables the check. For example, with a limit of
  		// 1000, 999 free bytes fails.
  		if((dir.getFreeSpace() < MINIMUM_FREE_SPACE) && MINIMUM_FREE_SPACE>0)
  			return false;
  		else
  			return true;
  	}
  	else
  		return true;
  }
  
  public static boolean checkQueueBufferCount(int bufferCount){
    // A limit of 0 or less disables the check. With 200000, a count of 200000 passes and 200001
    // fails.
    if(bufferCount>MAX_BUFFERS_COUNT && MAX_BUFFERS_COUNT>0){
      return false;
    }
    return true;
  }
  
  public static ObjectInputStream openObjectInputStream(InputStream inputStream) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException{
    // Reading unwraps in reverse order of writing (decrypt, then gunzip), so both sides must run
    // with the same USE_ZIP and USE_CIPHER settings.
    if(FileQueue.USE_ZIP){
      if(USE_CIPHER){
        // A new Cipher is created per stream because a Cipher keeps state between calls.
        Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
        c.init(Cipher.DECRYPT_MODE, key);
        return new ObjectInputStream(new GZIPInputStream(new CipherInputStream(inputStream,c)));
      }
      return new ObjectInputStream(new GZIPInputStream(inputStream));
    }
    if(USE_CIPHER){
      Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
      c.init(Cipher.DECRYPT_MODE, key);
      return new ObjectInputStream(new CipherInputStream(inputStream, c));
    }
    return new ObjectInputStream(inputStream);
  }
  
  public static ObjectOutputStream openObjectOutputStream(OutputStream outputStream) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IOException{
    if(FileQueue.USE_ZIP){
      if(USE_CIPHER){
        Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
        c.init(Cipher.ENCRYPT_MODE, key);
        // The caller must close the returned stream so that the GZIP trailer and the final cipher
        // block are written.
        return new ObjectOutputStream(new GZIPOutputStream(new CipherOutputStream(outputStream,c)));
      }
      return new ObjectOutputStream(new GZIPOutputStream(outputStream));
    }
    if(USE_CIPHER){
      Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
      c.init(Cipher.ENCRYPT_MODE, key);
      return new ObjectOutputStream(new CipherOutputStream(outputStream, c));
    }
    return new ObjectOutputStream(outputStream);
  }
  
}
