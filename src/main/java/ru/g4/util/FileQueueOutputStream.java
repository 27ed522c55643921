package ru.g4.util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes to a RandomAccessFile. In normal mode it writes at writeTagPos, which moves forward one
 * position per byte.
 */
public class FileQueueOutputStream extends OutputStream {
	/** Стрим для записи информации в файл. */
	private RandomAccessFile accessFile;
	/**
	 * Позиция в файле с которой производится запись. Нужно для поступательного
	 * заполнения файла.
	 */
	private long writeTagPos;
	/**
	 * Write bound. It starts at optimalBufferSize and is moved with setMaxWritePosition.
	 */
	private long maxWritePosition;
	/**
	 * Флаг показывающий что мы достигли границы, до которой следовало писать.
	 */
	private boolean reachBound = false;
	/**
	 * Оптимальное количество байт в одном буфере. Используется как начальное
	 * значение границы записи.
	 */
	private long optimalBufferSize;
	private boolean specialRegimWriteEnable = false;

	public FileQueueOutputStream(RandomAccessFile accessFile, long optimalBufferSize) {
		this.accessFile = accessFile;
		this.optimalBufferSize = optimalBufferSize;
		this.maxWritePosition = optimalBufferSize;
	}

	@Override
	public void write(int b) throws IOException {
		// В обычном режиме пишем с позиции writeTagPos, в специальном - с
		// текущей позиции файла
		if (!specialRegimWriteEnable) {
			accessFile.seek(writeTagPos);
			accessFile.write(b);
			// Saved so the next write goes after this byte, even if the file pointer moves in
			// between.
			writeTagPos = accessFile.getFilePointer();
		} else {
			// writeTagPos does not change here, so the bound check below uses the last normal-mode
			// position.
			accessFile.write(b);
		}
		if (writeTagPos >= maxWritePosition) {
			// The flag stays set until setReachBoundFlag(false), and writing past the bound is
			// still allowed.
			reachBound = true;
		}
	}

	@Override
	public void close() throws IOException {
		super.close();
		// Closing this stream also closes the underlying file.
		accessFile.close();
	}

	/**
	 * Специальный режим записи: запись ведется с текущей позиции файла, без
	 * перестановки указателя на writeTagPos.
	 */
	public void setSpecialRegimWriteEnable(boolean specialRegimWriteEnable) {
		this.specialRegimWriteEnable = specialRegimWriteEnable;
	}

	public long getWriteTagPos() {
		return writeTagPos;
	}

	public void setWriteTagPos(long writeTagPos) {
		this.writeTagPos = writeTagPos;
	}

	public void setMaxWritePosition(long maxWritePosition) {
		this.maxWritePosition = maxWritePosition;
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
