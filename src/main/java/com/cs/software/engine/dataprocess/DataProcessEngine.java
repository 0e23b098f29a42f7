package com.cs.software.engine.dataprocess;

import com.cs.software.engine.dataprocess.function.FunctionBase;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.DateUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a template over the pages of lines a reader loaded: finds the records of each block, has the
 * writer write them, and gives the writer each field's value through the template's matches,
 * functions and validations.
 */
public class DataProcessEngine {
	/**
	 * Returned by getDefError.
	 */
	private static final int DEF_ERROR_CODE = -9119;
	/**
	 * Set by processField when a validation returns false. It is public so callers can compare
	 * getErrorCode with it.
	 */
	public static final int VALIDATION_ERROR_CODE = 200;
	/**
	 * Set by processField when matching, a function, the date format or a validation throws.
	 */
	private static final int FIELD_ERROR_CODE = 300;
	private static Logger cat = LoggerFactory.getLogger(DataProcessEngine.class.getName());

	// Keyword of a match, function or validation string -> plug-in class
	private static final Map<String, String> matchClassMap = new HashMap<String, String>();
	private static final Map<String, String> functionClassMap = new HashMap<String, String>();
	private static final Map<String, String> validationClassMap = new HashMap<String, String>();
	static {
		// Each class name is this package prefix plus the keyword's suffix. getKeyword does not
		// change case, so templates must write keywords in upper case.
		String pkg = "com.cs.software.engine.dataprocess.match.Match";
		matchClassMap.put("BEGINSWITH", pkg + "BeginsWith");
		matchClassMap.put("ENDSWITH", pkg + "EndsWith");
		matchClassMap.put("EQUAL", pkg + "Equal");
		matchClassMap.put("NOTEQUAL", pkg + "NotEqual");
		matchClassMap.put("FIRST", pkg + "First");
		matchClassMap.put("LAST", pkg + "Last");
		matchClassMap.put("LIKE", pkg + "Like");
		matchClassMap.put("TOKEN", pkg + "Token");
		matchClassMap.put("COLUMN", pkg + "Column");
		matchClassMap.put("COLUMNNAME", pkg + "ColumnName");
		matchClassMap.put("NAMEVALUEPAIR", pkg + "NameValuePair");
		pkg = "com.cs.software.engine.dataprocess.function.Function";
		functionClassMap.put("MATH", pkg + "Math");
		functionClassMap.put("FIELDMATH", pkg + "FieldMath");
		functionClassMap.put("IFTHEN", pkg + "IfThen");
		functionClassMap.put("MONTH", pkg + "Month");
		functionClassMap.put("QUARTER", pkg + "Quarter");
		functionClassMap.put("SEMIANNUAL", pkg + "SemiAnnual");
		functionClassMap.put("TODAY", pkg + "Today");
		functionClassMap.put("REGEX", pkg + "Regex");
		functionClassMap.put("REPLACE", pkg + "Replace");
		functionClassMap.put("SUBSTR", pkg + "Substr");
		functionClassMap.put("SQL", pkg + "Sql");
		// SQL is the only validation keyword.
		validationClassMap.put("SQL", "com.cs.software.engine.dataprocess.validation.ValidationSql");
	}

	private DataProcessTemplateIntf template;
	private DataProcessConfigIntf config;
	private DataProcessWriterIntf writer;
	private DataStoreUtil dataStore;
	private String dataInputFileName;
	private List<List<String>> pageList;
	private String fileToken;
	private int currentPage;
	private int errorCode;
	private boolean skipDateFormat;
	// Kept over every processTemplate call: one engine may serve many records.
	private Map<String, Integer> countBlockMap = new HashMap<String, Integer>();
	/**
	 * Kept across records. A field not yet processed for the current record still returns its
	 * value from the previous one.
	 */
	private Map<String, String> fieldValueMap = new HashMap<String, String>();
	private Map<String, Integer> headerPositionMap = new HashMap<String, Integer>();
	// Plug-ins of the current run: matches per keyword, functions and validations per string.
	private Map<String, MatchIntf> matchMap = new HashMap<String, MatchIntf>();
	private Map<String, FunctionBase> functionMap = new HashMap<String, FunctionBase>();
	private Map<String, ValidationIntf> validationMap = new HashMap<String, ValidationIntf>();
	private ClassCache classCache = new ClassCache();
	private DateUtil dateUtil = new DateUtil();

	/**
	 * The text of each page and the lines of each page; only the lines are walked.
	 */
	public void setData(List<String> aPages, List<List<String>> aPageList) {
		// aPages is not kept; only the lines of each page are walked.
		this.pageList = aPageList;
	}

	/**
	 * The reader's field separator; it replaces the separator of any block that has one.
	 */
	public void setFileToken(String aFileToken) {
		// Null leaves each block's own separator in use.
		this.fileToken = aFileToken;
	}

	/**
	 * Runs every active top-level block over each page, then shuts the plug-ins down.
	 */
	public void processTemplate(DataProcessTemplateIntf aTemplate, DataProcess aDataProcess) throws Exception {
		// Taken on every call, so plug-ins created afterwards are initialised with this job's
		// config.
		template = aTemplate;
		config = aDataProcess.getDataProcessConfig();
		writer = aDataProcess.getWriter();
		dataStore = aDataProcess.getDataStore();
		dataInputFileName = config.getInputMap().get("InputFileName");
		try {
			// Pages are numbered from 1; currentPage - 1 indexes pageList.
			for (int p = 1; p <= pageList.size(); p++) {
				currentPage = p;
				for (DataProcessBlock block : aTemplate.getBlocks()) {
					if (block.isInactive()) {
						continue;
					}
					block.setParentCurrentLine(-1);
					processBlock(block, 1);
				}
			}
		} finally {
			// Runs on failure too. A later call creates its plug-ins again.
			shutdown();
		}
	}

	/**
	 * Finds the block's records on the current page after its parent's line and hands each to the
	 * writer. Without an end match every line that matches the start match is a record; with one,
	 * the lines between a start line and an end line are.
	 */
	public void processBlock(DataProcessBlock aBlock, int aCount) throws Exception {
		// currentPage is 1-based.
		List<String> lines = pageList.get(currentPage - 1);
		aBlock.setCurrentPage(currentPage);
		String startMatch = aBlock.getStartMatch();
		String endMatch = aBlock.getEndMatch();

		// The writer has set the parent's line as the only candidate.
		if (aBlock.isUseParentLine()) {
			// The writer set this line before calling; the start match only filters it.
			int line = aBlock.getCurrentLine();
			if (isEmpty(startMatch) || isLineMatch(aBlock, lines.get(line), startMatch)) {
				processRecord(aBlock, line, aCount);
			}
			return;
		}

		boolean regionMode = !isEmpty(endMatch);
		// With an end match but no start match, the region opens at the first line scanned.
		boolean inRegion = regionMode && isEmpty(startMatch);
		// Sub-blocks start after the line their parent's record sits on.
		for (int i = aBlock.getParentCurrentLine() + 1; i < lines.size(); i++) {
			String line = lines.get(i);
			if (!regionMode) {
				if (isEmpty(startMatch) || isLineMatch(aBlock, line, startMatch)) {
					processRecord(aBlock, i, aCount);
				}
			} else if (!inRegion) {
				if (isLineMatch(aBlock, line, startMatch)) {
					inRegion = true;
					// The start line is the header, not a record. Its columns feed
					// getHeaderPosition until the next region opens.
					loadHeaderPositions(aBlock, line);
				}
			} else if (isLineMatch(aBlock, line, endMatch)) {
				// The end line is a record only when the block asks for it.
				if (aBlock.isProcessEndMatch()) {
					processRecord(aBlock, i, aCount);
				}
				// Without a start match there is only the one region.
				if (isEmpty(startMatch)) {
					break;
				}
				// Scanning goes on, looking for the next start line.
				inRegion = false;
			} else {
				processRecord(aBlock, i, aCount);
			}
		}
	}

	/**
	 * The value of a field at its block's current line: matched, passed through the functions,
	 * formatted as a date for a DATE field, then validated. A failure sets the error code.
	 */
	public String processField(DataProcessBlock aBlock, DataProcessField aField) throws Exception {
		// processRecord sets this page and line before the writer asks for the field.
		String line = pageList.get(aBlock.getCurrentPage() - 1).get(aBlock.getCurrentLine());
		String token = getLineToken(aBlock);
		List<String> tokenData = getTokenData(token, line);

		// Unknown plug-ins are template errors and stop the job.
		String match = aField.getMatch();
		MatchIntf matcher = isEmpty(match) ? null : getMatch(match);
		List<FunctionBase> functions = new ArrayList<FunctionBase>();
		for (String function : aField.getFunctions()) {
			functions.add(getFunction(function));
		}
		String validationStr = aField.getValidation();
		ValidationIntf validation = isEmpty(validationStr) ? null : getValidation(validationStr);

		String value = null;
		try {
			if (matcher != null) {
				// Matchers are shared per keyword, so stale positions from the previous call are
				// cleared first.
				matcher.setFoundPosition(0);
				matcher.setFoundPositionLength(0);
				matcher.setToken(token, tokenData);
				if (matcher.findMatch(line, 0, match, true, aBlock)) {
					if (matcher.getToken() != null) {
						// Tokens p to p + length, p being a 1-based token number
						int pos = matcher.getFoundPosition();
						// For tokens [a, b, c, d], pos 2 with length 1 gives "b c". Length 0 gives
						// one token. A pos out of range leaves the value null.
						if (pos >= 1 && pos <= tokenData.size()) {
							int last = Math.min(pos + matcher.getFoundPositionLength(), tokenData.size());
							value = String.join(" ", tokenData.subList(pos - 1, last)).trim();
						}
					} else {
						// Here the found position is a 0-based character index. The value is the
						// rest of the line.
						value = line.substring(matcher.getFoundPosition()).trim();
					}
				}
			}

			for (int i = 0; i < functions.size(); i++) {
				FunctionBase function = functions.get(i);
				// Cleared so that only this call's flag counts.
				function.setSkipDateFormat(false);
				value = function.doFunction(value, aField.getFunctions().get(i), aField);
				if (function.isSkipDateFormat()) {
					// This method only sets the engine flag; setSkipDateFormat clears it.
					skipDateFormat = true;
				}
			}

			// A null or empty value skips date formatting. Without a field format, the default
			// date parsing is used.
			if ("DATE".equalsIgnoreCase(aField.getDataType()) && !skipDateFormat && !isEmpty(value)) {
				String format = aField.getFormat();
				value = dateUtil.getDateOnlyString(isEmpty(format) ? dateUtil.getDate(value) : dateUtil.getDate(value, format));
			}

			// Stored before the validation, which may read it through getFieldValue.
			fieldValueMap.put(aField.getName(), value);

			// Empty values are left to the writer's required check.
			if (validation != null && !isEmpty(value)
					&& !validation.doValidation(value, aField, getArguments(validationStr))) {
				setErrorCode(VALIDATION_ERROR_CODE);
			}
		} catch (Exception e) {
			cat.error("Field " + aField.getName() + " of block " + aBlock.getName() + ": " + e);
			// The value computed up to the failure is still returned.
			setErrorCode(FIELD_ERROR_CODE);
		}
		return value;
	}

	/**
	 * The 1-based position of a column in the header line of the current region, or null.
	 */
	public Integer getHeaderPosition(String aName) {
		return headerPositionMap.get(aName);
	}

	/**
	 * The last value of the field with that name, or null.
	 */
	public String getFieldValue(String aFieldName) {
		return fieldValueMap.get(aFieldName);
	}

	public DataStoreUtil getDataStore() {
		return dataStore;
	}

	public void setSkipDateFormat(boolean aFlag) {
		this.skipDateFormat = aFlag;
	}

	public void setErrorCode(int aCode) {
		this.errorCode = aCode;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Integer getCountBlockMap(String aKey) {
		return countBlockMap.get(aKey);
	}

	public void updateCountBlockMap(String aKey, Integer aCount) {
		countBlockMap.put(aKey, aCount);
	}

	public String getDataInputFileName() {
		return dataInputFileName;
	}

	/**
	 * The input file's extension, or null.
	 */
	public String getInputFileType() {
		if (dataInputFileName == null || dataInputFileName.lastIndexOf('.') < 0) {
			return null;
		}
		// "data.csv" gives "csv"; "data." gives "".
		return dataInputFileName.substring(dataInputFileName.lastIndexOf('.') + 1);
	}

	/**
	 * The lines of a page, counted from 0.
	 */
	public List<String> getPageList(int aIndex) {
		return pageList.get(aIndex);
	}

	private void processRecord(DataProcessBlock aBlock, int aLine, int aCount) throws Exception {
		aBlock.setCurrentLine(aLine);
		// The writer may call processField, and processBlock for sub-blocks, before this returns.
		writer.processBlockDetail(this, aBlock, aCount);
	}

	private boolean isLineMatch(DataProcessBlock aBlock, String aLine, String aMatch) throws Exception {
		String token = getLineToken(aBlock);
		MatchIntf matcher = getMatch(aMatch);
		matcher.setFoundPosition(0);
		matcher.setFoundPositionLength(0);
		matcher.setToken(token, getTokenData(token, aLine));
		return matcher.findMatch(aLine, 0, aMatch, false, aBlock);
	}

	// Each trimmed token of the line that opens a region, by its 1-based position; the first wins.
	private void loadHeaderPositions(DataProcessBlock aBlock, String aLine) {
		// A new map per region, so columns of an earlier header do not linger.
		headerPositionMap = new HashMap<String, Integer>();
		List<String> tokenData = getTokenData(getLineToken(aBlock), aLine);
		if (tokenData != null) {
			for (int i = 0; i < tokenData.size(); i++) {
				// With a repeated name the first column wins: "ID,Name,ID" gives ID = 1, Name = 2.
				headerPositionMap.putIfAbsent(tokenData.get(i).trim(), i + 1);
			}
		}
	}

	// A file token only replaces the block token when the block has one.
	private String getLineToken(DataProcessBlock aBlock) {
		if (aBlock.getToken() == null) {
			return null;
		}
		// A file token replaces the block's token.
		return (fileToken != null) ? fileToken : aBlock.getToken();
	}

	// The line split on the token, empty fields kept; null without a token.
	private List<String> getTokenData(String aToken, String aLine) {
		if (aToken == null) {
			return null;
		}
		// Pattern.quote makes a separator such as "|" literal. Limit -1 keeps trailing empties:
		// "a,,b," gives [a, "", b, ""].
		return Arrays.asList(aLine.split(Pattern.quote(aToken), -1));
	}

	private MatchIntf getMatch(String aMatch) throws Exception {
		String keyword = getKeyword(aMatch);
		// Matches are cached by keyword and get the full match string on each call. Functions and
		// validations are cached per full string, since an SQL plug-in binds its query at
		// creation.
		MatchIntf matcher = matchMap.get(keyword);
		if (matcher == null) {
			matcher = (MatchIntf) createPlugin(matchClassMap, keyword, aMatch);
			matcher.init(config, this);
			matchMap.put(keyword, matcher);
		}
		return matcher;
	}

	private FunctionBase getFunction(String aFunction) throws Exception {
		FunctionBase function = functionMap.get(aFunction);
		if (function == null) {
			function = (FunctionBase) createPlugin(functionClassMap, getKeyword(aFunction), aFunction);
			function.init(config, this);
			functionMap.put(aFunction, function);
		}
		return function;
	}

	private ValidationIntf getValidation(String aValidation) throws Exception {
		ValidationIntf validation = validationMap.get(aValidation);
		if (validation == null) {
			validation = (ValidationIntf) createPlugin(validationClassMap, getKeyword(aValidation), aValidation);
			validation.init(config, this);
			validationMap.put(aValidation, validation);
		}
		return validation;
	}

	// Creates the plug-in of the keyword; an SQL plug-in also gets the template query named after "(".
	private Object createPlugin(Map<String, String> aClassMap, String aKeyword, String aStr) throws Exception {
		String className = aClassMap.get(aKeyword);
		// A keyword with no class, or a class that cannot be created, stops the job.
		Object plugin = (className == null) ? null : classCache.generateObject(className);
		if (plugin == null) {
			throw new Exception("Unknown keyword in template: " + aStr);
		}
		if (aKeyword.equals("SQL")) {
			// "SQL(lookup" names the query "lookup"; everything after the first "(" is the name.
			DataProcessSql sql = template.getSql(getArguments(aStr));
			if (sql == null) {
				throw new Exception("Unknown SQL in template: " + aStr);
			}
			Method method = classCache.getMethod(className, "runFieldSql", new Class<?>[] { String.class, String.class, List.class });
			// The plug-in gets the query's name, text and parameter field names once, at creation.
			classCache.executeMethod(method, plugin, new Object[] { sql.getName(), sql.getSqlStr(), sql.getParams() });
		}
		return plugin;
	}

	private void shutdown() throws Exception {
		// Functions have no shutdown. They are only dropped.
		for (MatchIntf matcher : matchMap.values()) {
			matcher.shutdown();
		}
		for (ValidationIntf validation : validationMap.values()) {
			validation.shutdown();
		}
		matchMap.clear();
		functionMap.clear();
		validationMap.clear();
	}

	private static String getKeyword(String aStr) {
		int pos = aStr.indexOf('(');
		// "TOKEN(3" gives "TOKEN"; " TODAY " gives "TODAY".
		return (pos < 0) ? aStr.trim() : aStr.substring(0, pos).trim();
	}

	private static String getArguments(String aStr) {
		int pos = aStr.indexOf('(');
		// "SUBSTR(1,3" gives "1,3". Without "(" the result is "".
		return (pos < 0) ? "" : aStr.substring(pos + 1);
	}

	private static boolean isEmpty(String aStr) {
		return aStr == null || aStr.isEmpty();
	}

	public int getDefError() {
		return DEF_ERROR_CODE;
	}
}
