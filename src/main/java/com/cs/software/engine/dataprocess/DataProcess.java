package com.cs.software.engine.dataprocess;

import com.cs.software.api.Variables;
import com.cs.software.engine.dataprocess.reader.DataProcessReaderBase;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.JSONUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one data process job: the reader named by the input settings loads the input, the engine
 * runs the template over it and the writer named by the output settings writes the records.
 * <p>
 * Usage: DataProcess jobFile [schemaConfigFile]
 */
public class DataProcess {
	private static final int DEF_ERROR_CODE = -9119;
	private static Logger cat = LoggerFactory.getLogger(DataProcess.class.getName());

	private DataProcessConfigIntf dataProcessConfig;
	private DataProcessWriterIntf writer;
	private DataStoreUtil dataStore;
	private ClassCache classCache = new ClassCache();

	public void runProcess(DataProcessConfigIntf aConfig, DataProcessTemplateIntf aTemplate) throws Exception {
		dataProcessConfig = aConfig;
		// Reader and writer are both created before any input is opened, so a bad class name fails
		// before anything is read or written.
		String readerClassName = aConfig.getInputMap().get("ReaderClassName");
		DataProcessReaderBase reader = (DataProcessReaderBase) classCache.generateObject(readerClassName);
		if (reader == null) {
			throw new Exception("Reader class not found: " + readerClassName);
		}
		String writerClassName = aConfig.getOutputMap().get("WriterClassName");
		writer = (DataProcessWriterIntf) classCache.generateObject(writerClassName);
		if (writer == null) {
			throw new Exception("Writer class not found: " + writerClassName);
		}
		dataStore = new DataStoreUtil();
		// The store uses the MySQL pool registered under Variables.DS_MYSQL; the reader and writer
		// reach it through getDataStore.
		dataStore.setDataStorePoolName(Variables.DS_MYSQL);

		cat.info("Data process " + aConfig.getTemplateName() + ": " + readerClassName + " to " + writerClassName);
		reader.openInput(aConfig);
		// Output is opened and its header written before the template runs, because records are
		// written while it is processed; the header is written even when no record follows.
		writer.openOutput(aConfig);
		writer.writeHeaderOutput();
		// Passes this so the reader can reach the writer, the config and the data store.
		reader.processTemplate(aTemplate, this);
		// Skipped when an earlier step throws.
		writer.closeOutput();
	}

	public DataProcessConfigIntf getDataProcessConfig() {
		return dataProcessConfig;
	}

	public DataProcessWriterIntf getWriter() {
		return writer;
	}

	public DataStoreUtil getDataStore() {
		return dataStore;
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}

	/**
	 * Runs the job file args[0]; args[1], when given, is the schema configuration whose database
	 * settings are connected first.
	 */
	public static void main(String[] args) {
		try {
			// The database is connected only when a second argument is given.
			if (args.length > 1) {
				JSONUtil.setSchemaConfigFile(args[1]);
				DataStoreUtil dataStore = new DataStoreUtil();
				dataStore.connectToDB(JSONUtil.schemaConfigIntf.getDatabaseMap());
			}
			// The whole job file is read into memory before it is bound to DataProcessConfig.
			DataProcessConfig config = (DataProcessConfig) JSONUtil.getObjectFromData(
					Files.readAllBytes(Paths.get(args[0])), DataProcessConfig.class);
			new DataProcess().runProcess(config, config.getTemplate());
		} catch (Exception e) {
			e.printStackTrace();
			// Exit status 1 on any failure, including a missing args[0], whose
			// ArrayIndexOutOfBoundsException is caught here.
			System.exit(1);
		}
	}
}
