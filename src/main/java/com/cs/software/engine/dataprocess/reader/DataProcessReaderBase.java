package com.cs.software.engine.dataprocess.reader;

import com.cs.software.api.FileUtilIntf;
import com.cs.software.engine.dataprocess.DataProcess;
import com.cs.software.engine.dataprocess.DataProcessConfigIntf;
import com.cs.software.engine.dataprocess.DataProcessEngine;
import com.cs.software.engine.dataprocess.DataProcessTemplateIntf;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.util.CloudFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the whole input into pages of lines, then hands them to a new engine that runs the
 * template over them.
 */
public abstract class DataProcessReaderBase {
	private static final int DEF_ERROR_CODE = -9119;

	protected DataProcessConfigIntf dataProcessConfig;
	protected DataProcessTemplateIntf template;
	// How the engine splits a line into fields; null when lines are not split.
	protected String fileToken;
	protected String filePath;
	protected FileUtilIntf fileUtil;
	/**
	 * Stays 0 when LimitRows is not set.
	 */
	protected int limitRows;
	// The text of each page, the lines of each page and, for sheets, the cells of each row.
	protected List<String> pages = new ArrayList<String>();
	protected List<List<String>> pageList = new ArrayList<List<String>>();
	protected List<List<List<List<String>>>> pagesTokenData = new ArrayList<List<List<List<String>>>>();

	/**
	 * Takes the input file, row limit and file service from the input settings.
	 */
	public void openInput(DataProcessConfigIntf aConfig) throws Exception {
		dataProcessConfig = aConfig;
		Map<String, String> inputMap = aConfig.getInputMap();
		filePath = inputMap.get("InputFileName");
		String limitRowsStr = inputMap.get("LimitRows");
		if (limitRowsStr != null && !limitRowsStr.isEmpty()) {
			// A LimitRows value that is not a whole number stops openInput with
			// NumberFormatException.
			limitRows = new Integer(limitRowsStr);
		}
		// The file service is picked by CloudTag, then pointed at the bucket and the input file.
		CloudFactory.CloudTag cloudTag = CloudFactory.getCloudTag(inputMap.get("CloudTag"));
		fileUtil = (FileUtilIntf) CloudFactory.getInstance().getCloudService(cloudTag, CloudFactory.CLOUD_SERVICE_FILE);
		fileUtil.setBucketName(inputMap.get("Bucket"));
		fileUtil.setFileName(filePath);
	}

	/**
	 * Loads the whole input, then runs the template over its pages.
	 */
	public void processTemplate(DataProcessTemplateIntf aTemplate, DataProcess aDataProcess) throws Exception {
		template = aTemplate;
		// The whole input is loaded before any block runs.
		loadDataFile(aDataProcess, aDataProcess.getDataStore());
		// A new engine per call, so block counts and field values start empty.
		DataProcessEngine engine = new DataProcessEngine();
		engine.setFileToken(fileToken);
		// pagesTokenData is not passed on; the engine splits lines itself with fileToken.
		engine.setData(pages, pageList);
		engine.processTemplate(aTemplate, aDataProcess);
	}

	public abstract void loadDataFile() throws Exception;

	/**
	 * Readers that need the data store override this; the others load through loadDataFile().
	 */
	public void loadDataFile(DataProcess aLoader, DataStoreUtil aDataStore) throws Exception {
		// Both arguments are ignored here.
		loadDataFile();
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
