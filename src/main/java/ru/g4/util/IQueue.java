package ru.g4.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Общий интерфейс для всех очередей файловых и файлово-бд
 */
public interface IQueue<QueueElement> {

    /**
     * @return Количество буферов.
     */
    public int getBufferCount();

    /**
     * @return Возвращает количество элементов, находящихся в очереди на
     *         момент вызова.
     */
    public long getElementsInQueue();

    /**
     * @param elements
     *            Записывает коллекцию объектов.
     */
    public void putObjectsCollection(List<QueueElement> elements) throws IOException, EQueueMaximumReached;

    /**
     * @param obj
     *            Записывает единичный объект.
     */
    public void putObject(QueueElement obj) throws IOException, FileQueue.EFileQueueError, EQueueMaximumReached;

    /**
     * @param buffer
     *            Записывает буфер сразу как байт массив.
     */
    public void putBuffer(byte[] buffer) throws IOException, FileQueue.EFileQueueError, EQueueMaximumReached;

    /**
     * @return Возвращает первый буфер очереди как байт массив.
     */
    public byte[] getTopBufferAsByteArray() throws IOException;

    /**
     * @return Возвращает первый буфер очереди.
     */
    public List<QueueElement> getTopBuffer() throws IOException;

    /**
     * Удаляет первый буфер очереди.
     */
    public void removeTopBufer() throws EQueueError, IOException, FileQueue.EFileQueueError;

    /**
     * Закрывает очередь
     */
    public void close();

    /**
     * @return Оптимальное количество байт в одном буфере источника.
     */
    public int getOptimalBufferSize();

    /**
     * @return Возвращает признак закрытости очереди.
     */
    public boolean isClosed();

    /**
     * @return Возвращает имя файла, в который производится вывод.
     */
    public String getOutputFileName();

    /**
     * @return Возвращает имя файла, который читается.
     */
    public String getInputFileName();

    /** @return returns if top buffer already read. */
    public boolean isTopBufferReaded();

    /** @return returns dir with queue files. */
    public File getDir();

    /**
     * Метод проверки максимального размера очереди.В реализации, использующей анализ таблиц бд, сперва происходит проверка файлов очереди, потом - таблиц в БД
     * 
     * @throws EQueueMaximumReached
     *             если объекты очереди не вмещаются в размер очереди
     */
    public void checkQueueSize() throws EQueueMaximumReached;

}
