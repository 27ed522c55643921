package ru.g4.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import ru.g4.utils.log.LoggingUtils;

/**
 * Класс для записи/чтения очереди из БД
 * 
 * 
 * @param <QueueElement>
 *            - должен реализовывать сериализацию
 */
public class QueueDBWork<QueueElement> {
    /**
     * The table's identity column starts at 1, so a bufferStartId of 0 never names a real row and
     * means that no start id is known yet.
     */
    private Connection connection; // подключение к БД
    private PreparedStatement insertToDB; // запрос на добавление тега в буфер
    private PreparedStatement selectTags; // запрос буфера с тэгами
    private PreparedStatement deleteTags; // запрос на удаление части БД
    private long bufferStartId = 0; // индетификатор начальной строки БД в
                                    // текущем считываемом буфере
    private long bufferEndId = 0; // идентификатор конечной строки БД в текущем
                                  // считываемом буфере
    private long bufferSize; // сколько строк считываем из базы
    private Logger specialLog = Logger.getLogger("special"); // лог для критических
                                                             // ошибок
    private boolean bufferRead = false; // был ли прочитан из базы буфер тегов
    private File dir; // директория с БД
    private Logger log; // Стандартный лог

    /**
     * конструктор
     * 
     * @param file
     *            - рабочая директория
     * @param bufSize
     *            сколько строк считываем из базы за раз
     */
    public QueueDBWork(File file, long bufSize) {
        dir = file;
        bufferSize = bufSize;
        // The logger is named after the working directory, so each queue directory gets its own
        // log.
        log = Logger.getLogger("QueueDBWork_" + dir.getName()); // создаем лог
        try {
            createConnection(file);
            dbInit();
        } catch (ClassNotFoundException e) {
            // Both kinds of setup failure are rethrown as EQueueError with the dumped cause.
            throw new EQueueError("Ошибка при инициализации подключения к БД или создании запросов." + " \n" + LoggingUtils.dumpThrowable(e));
        } catch (SQLException e) {
            close();
            throw new EQueueError("Ошибка при инициализации подключения к БД или создании запросов." + " \n" + LoggingUtils.dumpThrowable(e));
        }
    }

    /**
     * производит запись тега в БД
     * 
     * @param obj
     *            - тэг для записи
     * @throws IOException
     *             - при ошибке записи объекта в поток
     * @throws SQLException
     *             - при ошибке записи в БД
     */
    public void writeObject(QueueElement obj) throws IOException, SQLException {
        // The lock covers both setting the parameter and executing the statement, so concurrent
        // writers sharing the one prepared insert cannot overwrite each other's bytes. Only this
        // method takes the lock.
        synchronized (insertToDB) {
            long start = System.currentTimeMillis();
            // Сериализуем тэг
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            // Each element gets its own stream, so every row holds a complete serialized stream
            // with its own header. getBuffer reads each row with a fresh ObjectInputStream to
            // match.
            ObjectOutputStream objOutput = new ObjectOutputStream(byteOutput);
            objOutput.writeObject(obj);
            // Closing flushes buffered block data. toByteArray must come after this or the row
            // would be incomplete.
            objOutput.close();
            long mark1 = System.currentTimeMillis();

            // записываем тэг в БД
            insertToDB.setBytes(1, byteOutput.toByteArray());
            long mark2 = System.currentTimeMillis();
            insertToDB.execute();
            long mark3 = System.currentTimeMillis();
            // Times are in milliseconds, and the breakdown is logged only when the whole call
            // exceeds FileQueueProxy.MAX_WORK_TIME.
            if (mark3 - start > FileQueueProxy.MAX_WORK_TIME) {
                specialLog.info("Слишком долго работал метод " +
                        "время сериализации объекта =" + (mark1 - start) + ", " +
                        "время заполнения параметров запроса =" + (mark2 - mark1) + ", " +
                        "время выполнения запроса =" + (mark3 - mark2) + ", " +
                        "общее время работы =" + (mark3 - start));

            }
        }
    }

    /**
     * The count includes rows already returned by getBuffer but not yet deleted by removeBuffer.
     */
    public long getTagsInDBCount() throws SQLException {
        Statement selectCount = connection.createStatement();
        ResultSet rs = selectCount.executeQuery("select count(*) from tags");
        long result = 0;
        while (rs.next()) {
            result = rs.getLong(1);
        }
        selectCount.close();
        return result;
    }

    /**
     * метод считывает следующий буфер из БД с тэгами
     * 
     * @return - считанные из БД тэги в виде массива
     * @throws SQLException
     *             - при ошибках обращения к БД
     * @throws IOException
     *             - при ошибках десериализации тэгов
     * @throws ClassNotFoundException
     *             - при ошибках десериализации тэгов
     */
    public List<QueueElement> getBuffer() throws SQLException, ClassNotFoundException, IOException {
    	// Retries the lookup when the table was empty at start or after everything was deleted, so
    	// rows written later are found.
    	if (bufferStartId == 0) {
    		selectFirstId();
    	}
    	// If no rows come back, bufferEndId stays at start - 1, and removeBuffer then deletes
    	// nothing and leaves the start unchanged.
    	bufferEndId = bufferStartId - 1;
        List<QueueElement> result = new ArrayList<QueueElement>();
        selectTags.setLong(1, bufferStartId);
        // Both bounds are inclusive, so up to bufferSize rows are read. For example, start 1
        // and size 100 reads ids 1..100.
        selectTags.setLong(2, bufferStartId + bufferSize - 1);
        log.finest("из БД будут запрошены теги с идентификаторами c " + bufferStartId + " по " + (bufferStartId + bufferSize - 1));
        ResultSet rsTags = selectTags.executeQuery();
        while (rsTags.next()) {
            long currentId = rsTags.getLong(1);
            // The end is the largest id actually read, so gaps in the ids do not matter.
            bufferEndId = (currentId > bufferEndId ? currentId : bufferEndId); // получаем номер
                                                                               // последней
                                                                               // записанной
                                                                               // строки в
                                                                               // БД
            byte[] tagAsByteArray = rsTags.getBytes(2);
            ByteArrayInputStream byteInp = new ByteArrayInputStream(tagAsByteArray);
            ObjectInputStream objInput = new ObjectInputStream(byteInp);
            try {
                result.add((QueueElement) objInput.readObject());
            } finally {
                // A failed readObject propagates after the close, and bufferRead is not set, so
                // nothing from this call gets deleted.
                objInput.close();
            }
        }
        // This is set only after every row was deserialized.
        bufferRead = true;
        return result;
    }

    /**
     * удаляет считываемый буфер (ранее вызванный метод getBuffer()) из БД, если
     * буфер уже был прочитан и не удален
     * 
     * @throws SQLException
     *             ошибка при удалении тэгов из БД
     */
    public void removeBuffer() throws SQLException {
        // Without a preceding getBuffer this is a no-op. A second call deletes nothing more.
        if (bufferRead) { // удаляем теги только если ранее их считали
            deleteTags.setLong(1, bufferStartId);
            deleteTags.setLong(2, bufferEndId);
            deleteTags.execute();
            // The deletion is committed before the start id moves past it.
            connection.commit();
            // For example, rows 5..9 were read, so the next buffer starts at 10.
            bufferStartId = bufferEndId + 1; // присваиваем новый идентификатор
                                       // начальной строки буфера
            bufferRead = false;
        }
    }

    /**
     * производит закрытие соединения с БД
     * 
     */
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                log.info("Ошибка при закрытии соединения с БД!" + " \n" + LoggingUtils.dumpThrowable(e));
            }
        }
    }

    /**
     * 
     * @param file - рабочая папка
     * @throws ClassNotFoundException 
     * @throws SQLException ошибка при соединении с БД
     */
    private void createConnection(File file) throws ClassNotFoundException, SQLException{
    	Properties connInfo = new Properties();
        // Connection settings come from JVM-wide system properties, with defaults when they are
        // unset.
        connInfo.put("user", System.getProperty("user", "sa"));
        connInfo.put("password", System.getProperty("password", ""));
        connInfo.put("useUnicode", System.getProperty("useUnicode", "true"));
        connInfo.put("characterEncoding", System.getProperty("characterEncoding", "cp1251"));
        
        // устанавливаем соединение
      Class.forName("org.hsqldb.jdbcDriver");
      // The database files live under <dir>/db/tags_db.
      connection = DriverManager.getConnection("jdbc:hsqldb:file:" + file.getAbsolutePath() + File.separator + "db" + File.separator + "tags_db", connInfo);
    }

    /**
     * производит инициализация БД для записи данных
     * 
     * @throws SQLException
     *             ошибки обращения к БД
     */
    private void dbInit() throws SQLException {
        // проверяем существует ли таблица 'tags' в БД и, если нет, то создаем ее
        Statement stmt = connection.createStatement();
        ResultSet rs = stmt.executeQuery("select table_name from information_schema.system_tables where table_type='TABLE'");
        boolean tableExist = false;
        while (rs.next()) {
            // The comparison ignores case because HSQLDB stores unquoted table names in upper
            // case.
            if (rs.getString(1).equalsIgnoreCase("tags")) {
                tableExist = true;
            }
        }
        if (!tableExist) { // если нет такой таблицы то создаем ее
            Statement createTbl = connection.createStatement();
            createTbl.execute("create table tags (id BIGINT generated by default as identity (start with 1), tag BINARY not null, primary key (id))");
        }

        // создаем запросы
        insertToDB = connection.prepareStatement("insert into tags values(null,?)"); // запрос
                                                                                     // на
                                                                                     // добавление
                                                                                     // тега
                                                                                     // в
                                                                                     // БД
        selectTags = connection.prepareStatement("select * from tags where id>= ? and id<=?"); // запрос
                                                                                               // буфера
                                                                                               // с
                                                                                               // тэгами
        deleteTags = connection.prepareStatement("delete from tags where id>= ? and id<=?");  // запрос на удаление считанных тэгов
        // т.к. у нас заведено идентификатора тэгов в БД автоинкрементальными то
        // считываем начальный (min)
        // идентификатор их (при заполнении этого поля методом writeObject в
        // БД)
        selectFirstId();
    }

    // выбираем начальный индентификатор строки с которой начинаем выбирать из
    // БД теги
    private void selectFirstId() throws SQLException {
        // On an empty table, min(id) returns one row with SQL NULL. getLong turns that into 0,
        // which getBuffer treats as "look again".
        Statement selectId = connection.createStatement();
        ResultSet ids = selectId.executeQuery("select min(id) from tags");
        while (ids.next()) {
            bufferStartId = ids.getLong(1); // получаем номер первой записанной
                                            // строки в БД
        }
        selectId.close();
    }
}
