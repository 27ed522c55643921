package ru.g4.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Reads from a RandomAccessFile, either at the file pointer or, in tag mode, at readTagPosition.
 */
public class FileQueueInputStream extends InputStream {
	private RandomAccessFile randomAccessStream;
	/** Режим использования тэга. */
	private boolean readTagModeEnable = false;
	/** Позиция, с которой происходит чтение в файле в режиме тэга. */
	private long readTagPosition = 163L;
	/**
	 * Флаг показывающий что мы достигли границы, до которой следовало читать.
	 */
	private boolean reachBound = false;
	/**
	 * Оптимальное количество байт в одном буфере. Используется как начальное
	 * значение границы чтения.
	 */
	private long optimalBufferSize;
	/**
	 * Read bound. It starts at optimalBufferSize and is moved with setMaxPositionRead.
	 */
	private long maxPositionRead;

	public FileQueueInputStream(RandomAccessFile randomAccessFile, long optimalBufferSize) throws IOException {
		randomAccessStream = randomAccessFile;
		this.optimalBufferSize = optimalBufferSize;
		maxPositionRead = optimalBufferSize;
		// Non-tag reads start at the beginning of the file.
		randomAccessFile.seek(0);
	}

	@Override
	public int read() throws IOException {
		int res;
		if (readTagModeEnable) {
			// Если используются тэги то переставляем указатель и читаем
			randomAccessStream.seek(readTagPosition);
			res = randomAccessStream.read();
			// At end of file read() returns -1 without moving the pointer, so the position stays
			// where it was.
			readTagPosition = randomAccessStream.getFilePointer();
		} else {
			res = randomAccessStream.read();
		}
		// Если прочитали больше чем можно, фиксируем этот факт в reachBound
		if (readTagPosition >= maxPositionRead) {
			// The flag stays set. Only setReachBoundFlag clears it.
			reachBound = true;
		}
		return res;
	}

	@Override
	public int read(byte[] b) throws IOException {
		System.out.println("Вызван метод чтения блока размер блока=" + b.length);
		return super.read(b);
	}

	public void setReadTagModeEnable(boolean readTagRegimEnable) {
		this.readTagModeEnable = readTagRegimEnable;
	}

	public long getReadTagPosition() {
		return readTagPosition;
	}

	public void setReadTagPosition(long readTagPosition) {
		this.readTagPosition = readTagPosition;
	}

	public void setMaxPositionRead(long maxPositionRead) {
		this.maxPositionRead = maxPositionRead;
	}

	public long getMaxPositionRead() {
		return maxPositionRead;
	}

	public boolean isReachBound() {
		return reachBound;
	}

	public void setReachBoundFlag(boolean borderPassed) {
		this.reachBound = borderPassed;
	}

	public long getOptimalBufferSize() {
		return optimalBufferSize;
	}

}
