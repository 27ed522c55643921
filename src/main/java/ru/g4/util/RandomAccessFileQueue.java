package ru.g4.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Logger;

import ru.g4.utils.log.LoggingUtils;

/**
 * Класс-контейнер для хранения очереди
 * */
public class RandomAccessFileQueue<QueueElement> extends FileQueue<QueueElement>{

	private static final String BUFFER_NAME_SUFFIX = ".buf";

	/**Константа : минимальный зазор в байтах между позицией записи
	 * и сохранённой позицией чтения */
	private static final long SAVED_DELIMETER_SIZE = 500;

	/**Константа : стартовая позиция для промежуточного чтения из файла*/
	private static final long START_POSITION = 163;

	/**Константа : позиция начала места хранения в файле позиции для чтения
	 * при условии, что в началее файла лежит кэш другого назначения*/
	private static final long CURSOR_POSITION_READ = 5;

	/**Константа : позиция начала места хранения в файле позиции для записи
	 * при условии, что в началее файла лежит кэш другого назначения*/
	private static final long CURSOR_POSITION_WRITE = 84;

	private Logger log = Logger.getLogger("RTecReaderWriter");
	/**Список имен файлов, которые используются для хранения очереди*/
	private List<String> fileNames = new ArrayList<String>();
	private  RandomAccessFile readRandomAccessFile;
	private FileQueueInputStream rtecReadInInputFile;
	private ObjectInputStream objReadInInputFile;
	private FileQueueOutputStream rtecWritePosToInputFile;
	private ObjectOutputStream objWritePositionToInputFile;

	private RandomAccessFile writeRandomAccessFile;
	private FileQueueOutputStream rtecWriteToOutputFile;
	private ObjectOutputStream objWriteToOutputFile;

	private FileQueueInputStream rtecReadPosInOutputFile;
	private ObjectInputStream objReadPositonInOutputFile;

	/**
	 * Показывает что была произведена запись в файл, который
	 * еще не обработан (потенциальная опасность)*/
	private boolean writeDangerous = false;

	private File buffersDir;
	/**
	 * Позиция, до которой можно читать файл, на который
	 * непосредственно идет запись*/
	private long readBorderInInputFile;
	/**
	 * Позиция, до которой можно записывать файл, в который
	 * идет в данный момент запись*/
	private long writeBorderInOutputFile;
	private String currentOutputFileName;
	private String currentInputFileName;
	/**
	 * Режим работы с одним файлом.
	 * Этот режим включается, когда чтение и запись просходит в
	 * один и тот же файл, т.е. в те промежутки когда нет обработанных файлов
	 * в списке, или обработанные файлы потребляются быстрей, чем записываются
	 * данные в очередь.*/
	private boolean oneFileMode = false;
	/**
	 * Позиция на которую перешел указатель записи
	 * */
	private long currentWritePosition;

	/** Позиция на которую перешел указатель чтения*/
	private long currentReadPosition;
	/**
	 * Указатель на позицию в очереди обработанных файлов*/
	private int inputFileIndex = -1;
	/**
	 * Начальная позиция текущего буфера*/
	private long startBufferReadPosition;

	/**
	 * Номер файла на котором начался текущий буфер*/
	private int startBufferReadFileIndex;

	private boolean readSuccessfull = true;

	/**
	 * Название файла в котором был начат самый первый буфер,
	 * на данный момент времени*/
	private String startBufferInputFileName;

	/**
	 * Сохраненная позиция для чтения в файле*/
	private long savedReadPosition;
	/**
	 * Позиция на которую перешел указатель чтения
	 * после возврата из метода getBuffer*/
	private long endBufferPosition;

	private  Lock lockObject = new ReentrantLock();

	boolean isClosed = false;

	/***Оптимальный размер буфера для ввода вывода из потока*/
	int optimalBufferSize;


	private long elementsInQueue = 0;

	/**
	 * Конструктор
	 * @param dir - Каталог в котором лежат файлы очереди
	 * @param optimalBufferSize  - Размер буфера для ввода/вывода*/
	public RandomAccessFileQueue(File dir,int optimalBufferSize){

		this.buffersDir = dir;
		this.optimalBufferSize = optimalBufferSize;
		if(dir.exists() && dir.isDirectory()){
			initFileQueue();
			try{
				//если в каталоге имеются файлы очереди дозаписываем их
				if(!fileNames.isEmpty()){
					setWriteToExistingFile();
				}
				//создаем новый файл в который будет
				//производиться запись
				else{
					createNewOutputFile();
				}
			//****************************************************************
			//меняем выходной файл. (нужно определить самый первый файл на
			//момент предыдущего завершений работы программы)
			//****************************************************************
				changeInputFile();
			}catch(FileNotFoundException e1){
				log.info("Не найден необходимый файл! \n"
						+LoggingUtils.dumpThrowable(e1));
				throw new EQueueError("Не удалось найти нужный файл.");
			}catch (IOException e) {
				log.info("Не удалось создать потоки необходимые для работы очереди! \n"
						+LoggingUtils.dumpThrowable(e));
				throw new EQueueError("Не удалось создать необходимые потоки записи или чтения.");
			} catch (ClassNotFoundException e) {
				log.info("Не удалось прочитать позицию записи или чтения! \n"
						+LoggingUtils.dumpThrowable(e));
				throw new EQueueError("Ошибка при чтении позиций записи или чтения из существующих файлов!");
			}
		}else
			throw new EQueueError(
					"Каталог "+dir.getAbsolutePath()+" должен существовать и быть каталогом");
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void removeTopBufer() {
		bufferDelivered();
	}

	@Override
	public void close(){
		isClosed = true;

		try{
			closeInputStreams();
			closeOutputStream();
		}catch(IOException e){
			log.info("Ошибка при финализации объекта. \n"+LoggingUtils.dumpThrowable(e) );
		}
	}

	/**Используеться внешней программой для
	 * уведомления класса о том, что обработан очередной буфер*/
	public void bufferDelivered() {
		log.info("Вошли в метод bufferDelivered");
		lockObject.lock();
		try{
			//вычисляем количество обработанных с начала получения буфера файлов
			int readsFileCount = (inputFileIndex - startBufferReadFileIndex);
			log.info("Было полностью прочитано файлов "+ readsFileCount);
			if(readsFileCount > 0){
				for (int i = 0; i < readsFileCount; i++) {
					String name = fileNames.get(0);
					log.info("Рассматриваем файл "+ name);
					if(!name.equals(currentInputFileName) &&
							!name.equals(currentOutputFileName)){
						log.info("Удаляем "+name);
						new File(name).delete();
						fileNames.remove(0);
					}
				}
			}

			try{
				log.info("Сохраняем позицию чтения "+endBufferPosition);
				saveReadPositionToInputFile(endBufferPosition);
			}catch(IOException e){
				log.warning("Не удалось сохранить позицию чтения в файл! \n"+
						LoggingUtils.dumpThrowable(e));
			}
			inputFileIndex = 0;
			readSuccessfull = true;

		}finally{
			lockObject.unlock();
		}

	}

	/**Метод возвращает верхнйи буфер из списка fileNames в виде массива байт*/
	@Override
	public byte[] getTopBufferAsByteArray() {
		byte[] result = null;

		try {
			List<QueueElement> resultList = getTopBuffer();
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			ObjectOutputStream objOut = new ObjectOutputStream(byteOutput);
			try{
				for (QueueElement element : resultList) {
					objOut.writeObject(element);
				}
				result = byteOutput.toByteArray();
			}finally{
				byteOutput.close();
				objOut.close();
			}
		} catch (IOException ex) {
			log.warning("Ошибка при чтении буфера \n"+
					LoggingUtils.dumpThrowable(ex));
		}
		return result;
	}

	@Override
	public File getDir() {
		return buffersDir;
	}

	/**Возвращает наименование файла(куда производится запись)*/
	@Override
	public String getOutputFileName() {
		return currentOutputFileName;
	}

	@Override
	public void putBuffer(byte[] buffer) throws IOException, EFileQueueError {
		if(isClosed)
			throw new EFileQueueError("Очередь закрыта");

		ByteArrayInputStream byteInput = new ByteArrayInputStream(buffer);

		ObjectInputStream objInpStream = new ObjectInputStream(byteInput);
		try{
			while (true) {
				Object obj = objInpStream.readObject();
				putObject((QueueElement) obj);
			}
		}catch(EOFException ex){
			// нет объектов для прочтения
		} catch (ClassNotFoundException e) {
			throw new EFileQueueError("Не удалось разобрать полученный массив байт");
		}
		finally{
			objInpStream.close();
		}
	}

	/**Записывает в очередь коллекцию объектов, каждый через putObject*/
	@Override
	public void putObjectsCollection(List<QueueElement> list) throws IOException {
		for (QueueElement element : list) {
			putObject(element);
		}
	}

	/**
	 * возвращает значени переменной readSuccessfull*/
	@Override
	public boolean isTopBufferReaded() {
		return readSuccessfull;
	}

	/**Метод возвращает название файла из которого осуществлялось чтение последнего буфера*/
	@Override
	public String getInputFileName(){
		return currentInputFileName;
	}
	/**Возвращает количество файлов буферов в каталоге*/
	@Override
	public int getBufferCount(){
		lockObject.lock();
		try{
			return fileNames.size();
		}finally{
			lockObject.unlock();
		}
	}
	/**
	 * Метод извлекает количество объектов из файла и
	 * возвращает из метода List этих объектов
	 * */
	@Override
	public List<QueueElement> getTopBuffer(){
		log.info("Вошли в метод getBuffer");
		List<QueueElement>  resultList = new ArrayList<QueueElement> ();

		try {
			long bufferSize = Long.parseLong(System.getProperty("tags.queue.buffer_size","5"));
			lockObject.lock();
			try{
				if(readSuccessfull){
					log.info("readSuccessfull = true запоминаем текущие позиции");
					startBufferReadPosition = currentReadPosition;
					startBufferReadFileIndex = inputFileIndex;
					startBufferInputFileName = currentInputFileName;
					readSuccessfull = false;
				}else{
					log.info("readSuccessfull=false;");
					if(!(currentInputFileName.equals(startBufferInputFileName)) || !oneFileMode){
						try {
							if(oneFileMode){
								//поток записи позиции принадлежит выходному файлу - не закрываем его
								objWritePositionToInputFile = null;
								oneFileMode = false;
							}
							inputFileIndex = startBufferReadFileIndex;
							setReadToFile(startBufferReadFileIndex);
						} catch (ClassNotFoundException e) {
							log.severe("Не могу прочитать данные из буфера\n"+
									LoggingUtils.dumpThrowable(e));
							throw new EQueueError("Не могу прочитать данные из буфера",e);
						}
					}else{
						rtecReadInInputFile.setReadTagPosition(startBufferReadPosition);
						currentReadPosition = startBufferReadPosition;
					}
				}
			}finally{
				lockObject.unlock();
			}
			//****************************************************************
			//цикл чтения буфера
			//****************************************************************
			log.info("начинаем чтение буфера");
			for (int i = 0; i < bufferSize; i++) {
				try {
					QueueElement newElem = readObj();
					if(newElem == null){
						log.info("прочитан тег null");
						break;
					}else{
						log.info("прочитан "+newElem);
						resultList.add(newElem);
					}
				} catch (ClassNotFoundException ex) {
					log.severe("Не могу прочитать данные из буфера\n"+
							LoggingUtils.dumpThrowable(ex));
					throw new EQueueError("Не могу прочитать данные из буфера",ex);
				}
			}
			endBufferPosition = currentReadPosition;
			log.info("Отправляем теги в количестве ="+resultList.size());
			return resultList;
		} catch (IOException ex) {
			log.warning("Ошибка при чтении верхнего буфера "+
					LoggingUtils.dumpThrowable(ex));
			endBufferPosition = currentReadPosition;
		}
		return resultList;
	}

	/**Записывает в очередь объект*/
	@Override
	public void putObject(QueueElement obj) throws IOException, EFileQueueError{
		log.info("вошли в метод writeObj");
		lockObject.lock();
		try{
			if(isClosed)
				throw new EFileQueueError("Очередь закрыта");
			//****************************************************************
			//проверяем  может ли очередь позволить дальнейшую запись
			//****************************************************************
			if(rtecWriteToOutputFile.isReachBound()){
				if(checkWritePosition())
					changeOutputFile();
				rtecWriteToOutputFile.setReachBoundFlag(false);
			}
			//Проверяеи уверенность в том что записать можно в этот файл:

			if(writeDangerous && (currentWritePosition+SAVED_DELIMETER_SIZE) > savedReadPosition){
				log.info("Переносим запись в новый файл. Угроза затирания не прочитанных данных.");
				changeOutputFile();
			}
			log.info("вошли в синхр секцию записи синхронизация по "+writeRandomAccessFile);
			log.info("позиция курсора перед записью "+rtecWriteToOutputFile.getWriteTagPos());
			//****************************************************************
			//выполняем непосредственно запись в файл
			//****************************************************************
			objWriteToOutputFile.reset();
			objWriteToOutputFile.writeObject(obj);
			elementsInQueue ++;
			objWriteToOutputFile.flush();
			currentWritePosition = rtecWriteToOutputFile.getWriteTagPos();
			writeWritePosToOutputFile();
			//****************************************************************
			//если пишем в единственный файл производим одновременно
			//чтение и запись в файл в пределах позиции записи;
			//****************************************************************
			if(oneFileMode){
				rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
				log.info("currentWritePos="+currentWritePosition);
			}else{
				log.info("currentWritePos="+rtecWriteToOutputFile.getWriteTagPos());
			}
			log.info("Записан "+obj);
		}finally{
			lockObject.unlock();
		}
	}

	@Override
	public long getElementsInQueue() {
		return elementsInQueue;
	}

	@Override
	public int getOptimalBufferSize() {
		return optimalBufferSize;
	}

	/**
	 * Метод устанавливает переменные контейнера в состояние
	 * соответствующее последнему файлу в списке наименование
	 * файлов очереди
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * */
	private void setWriteToExistingFile() throws IOException,
	ClassNotFoundException{
		currentOutputFileName =
			fileNames.get(fileNames.size()-1);
		log.info("запись будет производится в файл "+currentOutputFileName);
		//****************************************************************
		//вычисляем потоки для записи в выходной файл
		//****************************************************************
		File output = new File(currentOutputFileName);
		writeRandomAccessFile = new RandomAccessFile(output,"rw");
		rtecWriteToOutputFile = new FileQueueOutputStream(writeRandomAccessFile,optimalBufferSize);
		objWriteToOutputFile = new ObjectOutputStream(rtecWriteToOutputFile);
		rtecReadPosInOutputFile = new FileQueueInputStream(writeRandomAccessFile,optimalBufferSize);
		objReadPositonInOutputFile = new ObjectInputStream(rtecReadPosInOutputFile);
		writeBorderInOutputFile = readReadPositionInOutputFile();
		currentWritePosition = readWritePositionInOutputFile();
		rtecWriteToOutputFile.setWriteTagPos(currentWritePosition);
		//если в списке один файл, включаем режим работы с одним файлом
		if(fileNames.size()==1)
			oneFileMode = true;
		//если еще не читали весь файл то существует только граница записи
		if(currentWritePosition >= writeBorderInOutputFile){
			rtecWriteToOutputFile.setMaxWritePosition(
					rtecWriteToOutputFile.getOptimalBufferSize()>=
						writeRandomAccessFile.length()?rtecWriteToOutputFile.getOptimalBufferSize():
							writeRandomAccessFile.length());
		}
		else{
			rtecWriteToOutputFile.setMaxWritePosition(
					writeBorderInOutputFile);
			//запись уже перешла в начало файла и идет до непрочитанных данных
			writeDangerous = true;
		}
	}
	/**создает новый файл и устанавливает ссылки на потоки выходного файла*/
	private void createNewOutputFile() throws  IOException{
		currentOutputFileName = getNextFileName();
		log.info("запись будет производится в файл "+currentOutputFileName);
		File outputFile = new File(currentOutputFileName);
		//****************************************************************
		//вычисляем потоки для новой записи
		//****************************************************************
		writeRandomAccessFile = new RandomAccessFile(outputFile,"rw");
		rtecWriteToOutputFile = new FileQueueOutputStream(writeRandomAccessFile,optimalBufferSize);
		objWriteToOutputFile = new ObjectOutputStream(rtecWriteToOutputFile);
		writeReadPositionToOutputFile();
		writeWritePosToOutputFile();
		currentWritePosition = START_POSITION;
		rtecWriteToOutputFile.setWriteTagPos(START_POSITION);
		fileNames.add(currentOutputFileName);
	}
	/**Инициализация списка с наименованиями файлов*/
	private void initFileQueue(){
		String[] names = buffersDir.list();
		if(names!=null){
			for(String name:names){
				if(name.endsWith(BUFFER_NAME_SUFFIX)){
					String fullName = buffersDir.getAbsolutePath()+File.separator+name;
					log.info("Добавляем в список файл "+fullName);
					fileNames.add(fullName);
				}
			}
			Collections.sort(fileNames);
		}
	}
	/**Закрывает поток для записи непосредственно в файл*/
	private void closeOutputStream() throws IOException{
		if(objWriteToOutputFile != null){
			log.info("закрываем поток objWriteToOutputFile currentOutputFileName="+currentOutputFileName);
			objWriteToOutputFile.close();
		}
		if(objReadPositonInOutputFile != null)
			objReadPositonInOutputFile.close();
	}

	private void changeOutputFile() throws FileNotFoundException, IOException{
		log.info("файл "+currentInputFileName+" записан до конца");
		lockObject.lock();
		try{
			if(oneFileMode){
				readBorderInInputFile = currentWritePosition;
				if(readBorderInInputFile < savedReadPosition)
					rtecReadInInputFile.setMaxPositionRead(readRandomAccessFile.length());
				log.info("отключаем режим работы с 1 файлом");
				oneFileMode = false;
				rtecWritePosToInputFile = rtecWriteToOutputFile;
				objWritePositionToInputFile = objWriteToOutputFile;
			}else{
				closeOutputStream();
			}
			createNewOutputFile();
			writeDangerous = false;
		}finally{
			lockObject.unlock();
		}
	}



	private void closeInputStreams() throws IOException{
		if(objReadInInputFile!=null){
			log.info("Закрываем поток objReadInInputFile currentInputFileName"+currentInputFileName);
			objReadInInputFile.close();
		}
		if(objWritePositionToInputFile!=null){
			log.info("Закрываем поток objWritePositionToInputFile currentInputFileName"+
					currentInputFileName);
			objWritePositionToInputFile.close();
		}
	}

	/**
	 * Устанавливает потоки для чтения на файл лежащий в
	 * позиции fileIndex в списке fileNames
	 * */
	private void setReadToFile(int fileIndex) throws IOException,
	ClassNotFoundException{
		closeInputStreams();
		//****************************************************************
		//берем файл из списка обработанных файлов
		//****************************************************************
		currentInputFileName = fileNames.get(fileIndex);
		log.info("Берём следующий файл из списка currentInputFileName"+currentInputFileName);
		readRandomAccessFile = new RandomAccessFile(new File(currentInputFileName),"rw");
		rtecReadInInputFile = new FileQueueInputStream(readRandomAccessFile,optimalBufferSize);
		objReadInInputFile = new ObjectInputStream(rtecReadInInputFile);
		rtecWritePosToInputFile = new FileQueueOutputStream(readRandomAccessFile,optimalBufferSize);
		objWritePositionToInputFile = new ObjectOutputStream(rtecWritePosToInputFile);
		savedReadPosition = readReadPosInInputFile();
		currentReadPosition = savedReadPosition;
		readBorderInInputFile = readWritePosInInputFile();
		rtecReadInInputFile.setReadTagPosition(currentReadPosition);
		if(readBorderInInputFile < currentReadPosition){
			log.info("Задаём границу чтения равную длине файла");
			rtecReadInInputFile.setMaxPositionRead(readRandomAccessFile.length());
		}else{
			log.info("Задаём границу чтения равную oldWritePositionInInputFile="+readBorderInInputFile);
			rtecReadInInputFile.setMaxPositionRead(readBorderInInputFile);
		}
	}

	/**Метод устанавливает потоки для чтения на входной файл*/
	private void  changeInputFile() throws IOException, ClassNotFoundException{
		log.info("Вошли в метод changeInputFile");
		inputFileIndex++;
		lockObject.lock();
		try{
			//если необработанных файлов больше нет, то читаем из файла, в который идёт запись
			if((fileNames.size()-1)>inputFileIndex){
				setReadToFile(inputFileIndex);
			}else{
				log.info("очередь файлов пуста начинаем работать с 1 файлом");
				closeInputStreams();
				readRandomAccessFile = writeRandomAccessFile;
				currentInputFileName = currentOutputFileName;
				log.info("будем читать файл "+ currentInputFileName);
				rtecReadInInputFile = new FileQueueInputStream(
						readRandomAccessFile,optimalBufferSize);
				objReadInInputFile = new ObjectInputStream(rtecReadInInputFile);

				rtecWritePosToInputFile = rtecWriteToOutputFile;
				objWritePositionToInputFile = objWriteToOutputFile;

				savedReadPosition = readReadPosInInputFile();
				currentReadPosition = savedReadPosition;
				log.info("чтение начнётся с currentReadPosition="+currentReadPosition);
				rtecReadInInputFile.setReadTagPosition(currentReadPosition);
				rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
				oneFileMode = true;
			}
		}finally{
			lockObject.unlock();
		}
	}
	/**Метод собственно производящий чтение из файла*/
	private QueueElement readObj() throws IOException, ClassNotFoundException{
		lockObject.lock();
		try{
			//****************************************************************
			//при достижении границы чтения проверяем позицию чтения
			//и при необходимости переходим к следующему файлу
			//****************************************************************
			if(currentReadPosition >= rtecReadInInputFile.getMaxPositionRead()){
				System.out.println("граница чтения достигнута");
				if(checkReadPosition()){
					log.info("файл прочитан.");
					changeInputFile();
				}
			}
			if(currentReadPosition == rtecReadInInputFile.getMaxPositionRead()){
				log.info("currentReadPosition ="+currentReadPosition+" == rtecReadInInputFile.getMaxPositionRead()="+
						rtecReadInInputFile.getMaxPositionRead());
				if(oneFileMode)
					//**************************************************************
					//возвращаем null, т.к., предел записи и чтения один
					//и прочитанные файлы исчерпаны
					//**************************************************************
					return null;
				else{
					changeInputFile();
				}
			}
			QueueElement element = null;
			log.info("Позиция перед чтением"+rtecReadInInputFile.getReadTagPosition());
			rtecReadInInputFile.setReadTagModeEnable(true);
			try{
				element =  (QueueElement)objReadInInputFile.readObject();
			}catch(EOFException ex){
				log.severe(ex.getMessage());
			}
			currentReadPosition = rtecReadInInputFile.getReadTagPosition();
			log.info("currentReadPosition="+currentReadPosition);
			rtecReadInInputFile.setReadTagModeEnable(false);
			if(element!=null){
				log.info("ПРОЧИТАН : "+element);
			}else{
				log.info("ПРОЧИТАН ТЕГ null");
			}
			return element;
		}finally{
			lockObject.unlock();
		}
	}

	private String getNextFileName(){
		return buffersDir.getAbsolutePath()+File.separator+System.currentTimeMillis()+"-"+System.nanoTime()
		+BUFFER_NAME_SUFFIX;
	}
	//****************************************************************
	//методы для записи/чтения позиции записи/чтения в файлы
	//****************************************************************
	/**Записывает позицию чтения файла в заранее заданное место*/
	private void saveReadPositionToInputFile(long position)throws IOException{
		lockObject.lock();
		try{
			if(position < START_POSITION)
				position = START_POSITION;
			log.info("Пишем позицию чтения"+position);
			rtecWritePosToInputFile.setSpecialRegimWriteEnable(true);
			readRandomAccessFile.seek(CURSOR_POSITION_READ);
			objWritePositionToInputFile.reset();
			objWritePositionToInputFile.writeObject(Long.valueOf(position));
			objWritePositionToInputFile.flush();
			rtecWritePosToInputFile.setSpecialRegimWriteEnable(false);
			savedReadPosition = position;
		}finally{
			lockObject.unlock();
		}
	}
	/**устанавливает значение позиции чтения для файлов*/
	private void writeReadPositionToOutputFile() throws IOException{
		lockObject.lock();
		try{
			//устанавливаем указатель курсора чтения для файла
			long position = START_POSITION;
			log.info("Пишем позицию чтения"+position);
			rtecWriteToOutputFile.setSpecialRegimWriteEnable(true);
			writeRandomAccessFile.seek(CURSOR_POSITION_READ);
			objWriteToOutputFile.reset();
			objWriteToOutputFile.writeObject(Long.valueOf(position));
			objWriteToOutputFile.flush();
			rtecWriteToOutputFile.setSpecialRegimWriteEnable(false);
		}finally{
			lockObject.unlock();
		}
	}
	/**Записывает в файл position записи файла*/
	private void writeWritePosToOutputFile() throws IOException{
		lockObject.lock();
		try{
			long position = writeRandomAccessFile.getFilePointer();
			if(position < START_POSITION)
				position = START_POSITION;
			rtecWriteToOutputFile.setSpecialRegimWriteEnable(true);
			writeRandomAccessFile.seek(CURSOR_POSITION_WRITE);
			log.info("Пишем позицию записи"+position);
			objWriteToOutputFile.reset();
			objWriteToOutputFile.writeObject(Long.valueOf(position));
			objWriteToOutputFile.flush();
			log.info("позиция после записи writeRaf.getFilePointer()="+
					writeRandomAccessFile.getFilePointer());
			rtecWriteToOutputFile.setSpecialRegimWriteEnable(false);
		}finally{
			lockObject.unlock();
		}
	}
	/**читает позицию чтения файла*/
	private long readReadPosInInputFile() throws IOException, ClassNotFoundException{
		lockObject.lock();
		try{
			readRandomAccessFile.seek(CURSOR_POSITION_READ);
			return (Long)objReadInInputFile.readObject();
		}finally{
			lockObject.unlock();
		}
	}
	/**читает позицию записи файла*/
	private long readWritePosInInputFile()throws IOException, ClassNotFoundException{
		lockObject.lock();
		try{
			readRandomAccessFile.seek(CURSOR_POSITION_WRITE);
			return (Long)objReadInInputFile.readObject();
		}finally{
			lockObject.unlock();
		}
	}
	/**Читает значение позиции записи записанное заранее в файл*/
	private long readWritePositionInOutputFile() throws IOException, ClassNotFoundException{
		lockObject.lock();
		try{
			writeRandomAccessFile.seek(CURSOR_POSITION_WRITE);
			return (Long)objReadPositonInOutputFile.readObject();
		}finally{
			lockObject.unlock();
		}
	}
	/**Читает значение позиции чтения записанное заранее в файл*/
	private long readReadPositionInOutputFile() throws IOException, ClassNotFoundException{
		lockObject.lock();
		try{
			writeRandomAccessFile.seek(CURSOR_POSITION_READ);
			return (Long)objReadPositonInOutputFile.readObject();
		}finally{
			lockObject.unlock();
		}
	}
	/**
	 * Метод проверяет позицию записи в текущем выходном файле и
	 * определяет возможна ли дальнейшая запись
	 * */
	private boolean checkWritePosition()
	throws IOException{
		log.info("вошли в метод checkWritePosition");
		//если файл один достигли его конца
		if(oneFileMode){
			log.info("Режим работы с 1 файлом");
			if(rtecWriteToOutputFile.getWriteTagPos() == writeRandomAccessFile.length()){
				log.info("выполнено условие достигнут конец файла");
				if(writeDangerous){
					log.info("задаём максимальную позицию чтения " + currentWritePosition
							+"и переходим в новый файл");
					rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
					return true;
				}else{
					log.info("выполнено !writeDangerous переходим в начало файла и задаём границу="
							+savedReadPosition +" writeDangerous=true");
					rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
					rtecWriteToOutputFile.setWriteTagPos(START_POSITION);
					currentWritePosition = START_POSITION;
					rtecWriteToOutputFile.setMaxWritePosition(savedReadPosition);
					writeDangerous = true;
				}
			}else
				if(savedReadPosition < currentWritePosition){
					log.info(
					"граница не конец файла и currentReadPosition="+
							savedReadPosition+
							" < currentWritePosition="+currentWritePosition+" задаём границу записи ="+
							writeRandomAccessFile.length());
					rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
					rtecWriteToOutputFile.setMaxWritePosition(writeRandomAccessFile.length());
				}
			else{
				if((currentWritePosition+SAVED_DELIMETER_SIZE)>
				savedReadPosition){
					log.info("выполнено условие прекращение записи в тек файл");
					rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
					return true;
				}
				log.info("задаём границу записи = currentReadPosition="+
						savedReadPosition);
				rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
				rtecWriteToOutputFile.setMaxWritePosition(savedReadPosition);
			}
		}else{
			log.info("oneFileRegim = false. достигнуто условие прекращения записи в текущий файл");
			return true;
		}
		return false;
	}
	/**
	 * Метод проверяет границу чтения файла устанавливает новые границы чтения
	 * (макс позиция чтения) в зависимости от таких параметров как
	 * currentWritePosition- текущая позиция записи,предельная позиция записи
	 * (конец файла) , предельная позиция чтения.
	*/
	private boolean checkReadPosition()
	throws IOException{

		log.info("вошли в метод checkReadPosition");
		if(oneFileMode){
			//если данные можно читать уже во время записи
			if(currentWritePosition>=currentReadPosition){
				log.info("выполнены условия oneFileRegim и currentWritePosition="+
						currentWritePosition +
						" >= currentReadPosition="+currentReadPosition+
						"задаём максимальную позицию = currentWritePosition="+
						currentWritePosition);
				rtecReadInInputFile.setMaxPositionRead(currentWritePosition);
			}else
				//если дошли до конца файла переходим в начало
				//и задаём границу чтения равной позиции записи
				if(currentReadPosition == readRandomAccessFile.length()){
				log.info("выполнены условия oneFileRegim и currentWritePosition="+
						currentWritePosition +
						" < currentReadPosition="+currentReadPosition+
						"задаём максимальную позицию = currentWritePosition="+
						currentWritePosition+
						" переходим в начало");
				rtecReadInInputFile.setReadTagPosition(START_POSITION);
				currentReadPosition= START_POSITION;
				rtecReadInInputFile.
				setMaxPositionRead(currentWritePosition);
				log.info("Опасности миновали writeDangerous=false");
				writeDangerous=false;
			}else{
				rtecReadInInputFile.setMaxPositionRead(
						readRandomAccessFile.length());
			}
		}else{
			log.info("oneFileRegim=false");
			log.info("oldWritePositionInInputFile="+readBorderInInputFile+
					" <= currentReadPosition="+currentReadPosition);
			if(readBorderInInputFile >= currentReadPosition){
				log.info("файл прочитан полностью");
				return true;
			}else{
				log.info("currentReadPosition="+currentReadPosition+
						" > oldWritePositionInInputFile="+readBorderInInputFile);
				log.info("переходим в начало файла и задаём границу чтения "+
						"oldWritePositionInInputFile="+readBorderInInputFile);
				rtecReadInInputFile.setReadTagPosition(START_POSITION);
				currentReadPosition= START_POSITION;
				rtecReadInInputFile.
				setMaxPositionRead(readBorderInInputFile);
			}
		}
		return false;
	}

}
