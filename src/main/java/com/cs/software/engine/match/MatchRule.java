/*
 * Loads a dated match rule from the database and tests input records against it, acting once for
 * each match group that passes. init finds the record in effect on a process date, by name or by
 * record id set, then expands its key rows into an ordered key list and merges its match rows by
 * group and priority. Both lists are cached in static maps keyed by record id and shared by every
 * instance. doDataMatch runs a match function per key on the input field and joins the boolean
 * results, with the configured parentheses and AND/OR, into an expression that a JavaScript engine
 * evaluates. For the first passing row of each group it runs the output class, or for MAP records
 * hands the same data to a child rule cached by its mapping id set.
 */
package com.cs.software.engine.match;

import com.cs.software.api.MatchFunctionIntf;
import com.cs.software.api.MatchOutputIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.match.output.MatchOutputBase;
import com.cs.software.engine.schema.SchemaConfigIntf;
import com.cs.software.engine.util.ClassCache;
import com.cs.software.engine.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An instance must be initialised with one of the init methods before doDataMatch; when no record
 * is found it matches nothing.
 */
public class MatchRule {

	private static final Logger cat = LoggerFactory.getLogger(MatchRule.class.getName());
	/**
	 * Match type value, read from the lookup's TYPEVALUE, that makes doDataMatch delegate to child
	 * rules instead of running an output class.
	 */
	private static final String TYPE_MAP = "MAP";
	/**
	 * Number of numbered field columns per key row and per match row; merged match rows extend the
	 * numbering in steps of this size.
	 */
	private static final int KEY_COUNT = 5;
	
	private static final String LoadMatchRecordRefName = "LoadMatchRecordInfo";
	/**
	 * Selects records whose effective date is on or before the process date and whose cancel date
	 * is on or after it or unset; both date parameters get the same value, and one of the two
	 * suffixes below adds the last filter.
	 */
	private static final String LoadMatchRecordSql = "SELECT R.RECORDID, R.RECORDIDSET, R.MATCHNAME, L.TYPEVALUE AS MAPTYPE, J.CLASSNAME "
			+ " FROM cs_map_record R INNER JOIN cs_setup_lookup L ON R.LOOKUPID_MAPTYPE = L.LOOKUPID"
			+ " LEFT OUTER JOIN cs_setup_javaclass J ON R.JAVACLASSID_OUTPUT = J.JAVACLASSID"
			+ " WHERE DATE (R.EFFECTIVEDATE) <= ? AND (DATE (R.CANCELDATE) >= ? OR R.CANCELDATE IS NULL)";
	/**
	 * Ordered by effective date so that, when several records qualify, the loaders keep the last
	 * row read, which is the latest effective one.
	 */
	private static final String LoadMatchRecordNameSql = " AND R.MATCHNAME = ? " +
          											 " ORDER BY R.EFFECTIVEDATE";
	private static final String LoadMatchRecordIdSetSql = " AND R.RECORDIDSET = ? " +
			 											" ORDER BY R.EFFECTIVEDATE";


	private static final String loadMatchRecordKeysRefName = "loadMatchRecordKeys";
	/**
	 * Field 1 uses an inner join, so a key row without a first field yields no result; fields 2 to
	 * 5 may be empty and are skipped when expanded.
	 */
	private static final String loadMatchRecordKeysSql = "SELECT RK.*, TF1.FIELDNAME AS FIELDNAME1, " + 
														 " TF2.FIELDNAME AS FIELDNAME2, " +
		 												 " TF3.FIELDNAME AS FIELDNAME3, " + 
		 												 " TF4.FIELDNAME AS FIELDNAME4," +
		 												 " TF5.FIELDNAME AS FIELDNAME5 FROM cs_map_recordkey RK" +
														 " INNER JOIN cs_setup_tablefield TF1 ON RK.TABLEFIELDID_FIELD1 = TF1.TABLEFIELDID" + 
														 " LEFT OUTER JOIN cs_setup_tablefield TF2 ON RK.TABLEFIELDID_FIELD2 = TF2.TABLEFIELDID" + 
														 " LEFT OUTER JOIN cs_setup_tablefield TF3 ON RK.TABLEFIELDID_FIELD3 = TF3.TABLEFIELDID" + 
														 " LEFT OUTER JOIN cs_setup_tablefield TF4 ON RK.TABLEFIELDID_FIELD4 = TF4.TABLEFIELDID" + 
														 " LEFT OUTER JOIN cs_setup_tablefield TF5 ON RK.TABLEFIELDID_FIELD5 = TF5.TABLEFIELDID" + 
														 " WHERE RK.RECORDID = ?" + 
														 " ORDER BY RK.SORTORDER";
	
	
	private static final String loadMatchRecordMatchRefName = "loadMatchRecordMatch";
	/**
	 * Ordered by group then priority; doDataMatch relies on this order to treat the first passing
	 * row of each group as that group's winner.
	 */
	private static final String loadMatchRecordMatchSql = "SELECT * FROM cs_map_recordmatch RM WHERE RM.RECORDID = ?" +
														  " ORDER BY RM.MATCHGROUP, RM.PRIORITYORDER";

	private static final String LoadMatchFunctionCodeRefName = "LoadMatchFunctionCode";
	/**
	 * Resolves a match operation code to the class that implements it.
	 */
	private static final String LoadMatchFunctionCodeSql = "SELECT J.JAVACLASSID, J.CLASSNAME FROM cs_setup_javaclass J WHERE J.CODENAME = ? ";

	
	/**
	 * Operation code to class name, written alongside the instance cache below.
	 */
	private static Map<String, String> matchFunctionMap;
	/**
	 * Operation code to its function instance; one instance is shared by every rule until
	 * finalCleanUp shuts it down.
	 */
	private static Map<String, MatchFunctionIntf> matchFunctionObjectMap;
	/**
	 * Child rules of MAP records, keyed by the RECORDID_MAPPING value and shared across all
	 * instances.
	 */
	private static Map<Long, MatchRule> matchRuleMap;
	/**
	 * Expanded key list per record id, shared so each record's keys are read from the database
	 * once.
	 */
	private static Map<Long, List<Map<String, String>>> matchKeyRecordMap;
	/**
	 * Merged match rows per record id; rows are copied before they go into a matched list.
	 */
	private static Map<Long, List<Map<String, Object>>> matchFullList;
	
	
	/**
	 * Created by either record loader; the key and rule loaders use it without a null check, so
	 * they depend on a record load having run first.
	 */
	private transient DataStoreUtil dataStore;
	private ScriptEngineManager scriptEngineManager;
	/**
	 * Created on the first evaluation and kept for later rows and calls.
	 */
	private ScriptEngine scriptEngine;
	private ClassCache classCache;

	/**
	 * Rows that passed the key tests for the current input, in cached order; emptied after each
	 * doDataMatch.
	 */
	private List<Map<String, Object>> matchedList;
	private List<Map<String, String>> matchKeyList;
	private Map<String, Object> matchData;
	private Map<String, Object> errorParams;
	
	private Long matchRecordId;
	/**
	 * From RECORDIDSET, or the record id itself when the name lookup finds that column null.
	 */
	private Long matchRecordIdSet;
	/**
	 * Together with the two ints below, identifies the parent MAP row (id set, group, priority)
	 * that last ran this child rule; set through setMapMatch.
	 */
	private Long mapRuleMatchRecordIdSet;
	
	private int mapRuleMatchMatchGroup;
	private int mapRuleMatchPriorityOrder;
	
	/**
	 * When non-null, only match rows whose MATCHGROUP equals it are acted on; child rules of a MAP
	 * rule inherit it.
	 */
	private Long processPriorityGroup;
	
	/**
	 * From the record's joined output class; null or empty falls back to MatchOutputBase.
	 */
	private String outputClassName;
	private String databasePoolName = Variables.DS_MYSQL;
	private String matchName;
	private String processDate;
	private String validationError;
	/**
	 * The loaders replace a null type with an empty string, so doDataMatch can compare it
	 * directly.
	 */
	private String matchType;
	private String errorMsg;
	
	
	/**
	 * The static caches are created by the first constructor call and reused by later instances.
	 */
	public MatchRule(){
		
		if(matchRuleMap == null)
			matchRuleMap = new ConcurrentHashMap<Long, MatchRule>();
		
		if(matchKeyRecordMap == null)
			matchKeyRecordMap = new ConcurrentHashMap<Long, List<Map<String,String>>>();
			
		if(matchFullList == null)
			matchFullList = new ConcurrentHashMap<Long, List<Map<String,Object>>>();
		
		if(matchFunctionObjectMap == null)
			matchFunctionObjectMap = new ConcurrentHashMap<String, MatchFunctionIntf>();
		
		if(matchFunctionMap == null)
			matchFunctionMap = new ConcurrentHashMap<String, String>();
	}
	
	public Long getMatchRecordIdSet(){
		return matchRecordIdSet;
	}
	
	/**
	 * The record load must come first, because keys and rules are queried by matchRecordId. If no
	 * record is found those loads are skipped, which leaves matchedList null, so doDataMatch does
	 * nothing and isValidMatchRecord returns false.
	 */
	public void init(String aMatchName, String aProcessDate){
		
		this.matchName = aMatchName;
		this.processDate = aProcessDate;
		loadMatchRecord();
		if(matchRecordId == null)
			return;
		
		loadMatchRecordKeys();
		loadMatchingRules();
	}
	
	/**
	 * Same as the name form but finds the record by its id set; MAP rules create their children
	 * this way.
	 */
	public void init(Long aMatchRecordIdSet, String aProcessDate){
		
		this.matchRecordIdSet = aMatchRecordIdSet;
		this.processDate = aProcessDate;
		loadMatchRecordById();
		if(matchRecordId == null)
			return;
		
		loadMatchRecordKeys();
		loadMatchingRules();
	}
	
	public void setMapMatch(Long aMapRuleMatchRecordIdSet, int aMatchGroup, int aPriorityOrder){
		this.mapRuleMatchRecordIdSet = aMapRuleMatchRecordIdSet;
		this.mapRuleMatchMatchGroup = aMatchGroup;
		this.mapRuleMatchPriorityOrder = aPriorityOrder;
	}
	
	public Long getMapMatchIdSet(){
		return mapRuleMatchRecordIdSet;
	}
	
	public int getMapMatchGroup(){
		return mapRuleMatchMatchGroup;
	}
	
	public int getMapMatchPriorityOrder(){
		return mapRuleMatchPriorityOrder;
	}
	
	public void setProcessPriorityGroup(Long aProcessPriorityGroup){
		this.processPriorityGroup = aProcessPriorityGroup;
	}

	/**
	 * Empties the static caches as well as this instance's data, so it affects every MatchRule;
	 * new instances reload from the database afterwards.
	 */
	public void finalCleanUp(){
		
		// The key list is the one cached for the record in matchKeyRecordMap, so it is dropped
		// rather than cleared, and later rules for the same record still get their keys.
		matchKeyList = null;
		
		if(matchRuleMap != null){

			Long key;
			MatchRule childRule;
			Iterator<Long> it = matchRuleMap.keySet().iterator();
			while(it.hasNext()){
				key = it.next();
				// Each child is removed before it is cleaned, so its own walk of the shared map
				// does not reach it again.
				childRule = matchRuleMap.remove(key);
				if(childRule != null)
					childRule.finalCleanUp();
			}
			matchRuleMap.clear();
		}
		
		// The function objects are cached and reused by every rule, so they are shut down here only.
		if(matchFunctionObjectMap != null){
			for(MatchFunctionIntf func : matchFunctionObjectMap.values())
				func.shutdown();
			matchFunctionObjectMap.clear();
		}
		
		// Each cached row map is emptied too, along with its list.
		if(matchFullList != null){
			Long key;
			Map<String, Object> data;
			List<Map<String, Object>> dataList;

			Iterator<Long> it = matchFullList.keySet().iterator();
			while(it.hasNext()){
				key = it.next();
				dataList = matchFullList.get(key);
				for(int i=0; i < dataList.size(); i++){
					data = dataList.get(i);
					data.clear();
				}
				dataList.clear();
			}
			matchFullList.clear();
		}
		
		if(matchedList != null)
			matchedList.clear();
		
		if(matchData != null)
			matchData.clear();
		
		if(errorParams != null)
			errorParams.clear();
	}
	
	/**
	 * Empties only the per-call match list; doDataMatch calls it after every run, so
	 * setMatchedRules, which appends, starts from empty next time.
	 */
	public void cleanUp(){
		
		if(matchedList != null)
			matchedList.clear();
	}
	
	public String getErrorMsg(){
		return errorMsg;
	}
	
	public void setErrorMsg(String aMsg){
		this.errorMsg = aMsg;
	}

	/**
	 * Filters the cached rows against aData, then acts once per match group on its first passing
	 * row, which under the row order has the lowest PRIORITYORDER. For example, passing rows in
	 * groups 1, 1, 2 act on rows 0 and 2. The match list is emptied on exit even if an exception
	 * escapes.
	 */
	public void doDataMatch(Map<String, Object> aData) throws Exception{

		this.matchData = aData;
		
		// Null when init found no record, so nothing can match.
		if(matchedList == null)
			return;
		
		setMatchedRules();
		
		try{

			Long mapRecordIdSet;
			Integer priorityOrder;
			Integer matchGroup;
			int currentGroup = 0;
			MatchRule mapMatchRule;
			boolean goodGroup;
			Map<String, Object> matchMap;
			int size = matchedList.size();
			
			// For MAP records each row names another record id set in RECORDID_MAPPING; the child
			// rule for it is built when first needed, initialised by id set on the same process
			// date, and cached for later calls.
			if(matchType.equals(TYPE_MAP)){
				
				for(int i=0; i < size; i++){
					
					matchMap = matchedList.get(i);
					mapRecordIdSet = (Long)matchMap.get("RECORDID_MAPPING");
					mapMatchRule = matchRuleMap.get(mapRecordIdSet);
					if(mapMatchRule == null){
						mapMatchRule = new MatchRule();
						mapMatchRule.init(mapRecordIdSet, processDate);
						mapMatchRule.setProcessPriorityGroup(this.processPriorityGroup);
						matchRuleMap.put(mapRecordIdSet, mapMatchRule);
						cat.info("Match Rule Map Size: " + matchRuleMap.size());
					}
					
					priorityOrder = (Integer)matchMap.get("PRIORITYORDER");
					matchGroup = (Integer)matchMap.get("MATCHGROUP");

					//Only handle the configured priority group, if one is set
					goodGroup = true;
					if(processPriorityGroup != null && processPriorityGroup.intValue() != matchGroup.intValue())
							goodGroup = false;
					
					if(goodGroup){
						// The child runs on the same input data and first records which group and
						// priority triggered it.
						if(i == 0){
							currentGroup = matchGroup;
							mapMatchRule.setMapMatch(mapRecordIdSet, currentGroup, priorityOrder);
	                        mapMatchRule.doDataMatch(matchData);
	                        mapMatchRule.cleanUp();
						}else if(currentGroup != matchGroup){
							currentGroup = matchGroup;
							mapMatchRule.setMapMatch(mapRecordIdSet, currentGroup, priorityOrder);
						
	                        mapMatchRule.doDataMatch(matchData);
	                        mapMatchRule.cleanUp();
						}
					}
				}
				// MAP records never run an output class of their own.
				return;
			}
			
			for(int i=0; i < size; i++){
				
				matchMap = matchedList.get(i);
				
				matchGroup = (Integer)matchMap.get("MATCHGROUP");

				//Only handle the configured priority group, if one is set
				goodGroup = true;
				if(processPriorityGroup != null && processPriorityGroup.intValue() != matchGroup.intValue())
						goodGroup = false;
				
				if(goodGroup){

					// Later rows of a group that has already been handled are skipped through
					// continue.
					if(i == 0){
						currentGroup = matchGroup;
					}else if(currentGroup != matchGroup){
						currentGroup = matchGroup;
					}else{
						continue;
					}
					
					//Run the output for the first match of each group
					if(aData != null)
						doOutputFunction(matchMap, aData);
				}				
			}

		}finally{
			cleanUp();
		}
	}
	
	/**
	 * Gets an output object for the record's output class through ClassCache, or a MatchOutputBase
	 * when none is set, then initialises it with the matched row and the input, runs it and resets
	 * it.
	 */
	public void doOutputFunction(Map<String, Object> aMatchMap, Map<String, Object> aMatchData) throws Exception{
		
		MatchOutputIntf matchOutput;
		if(classCache == null)
			classCache = new ClassCache();
	
		if(outputClassName != null && !outputClassName.isEmpty()){
			matchOutput = (MatchOutputIntf)classCache.generateObject(outputClassName);
		}else{
			matchOutput = new MatchOutputBase();
		}
		
		matchOutput.init(aMatchMap, aMatchData);
		matchOutput.runMatchOutput();
		matchOutput.resetFunction();
	}

	/**
	 * Returns the cached function for an operation code; otherwise it looks up the class name by
	 * CODENAME, instantiates it and caches it. If several classes share the code, the last row
	 * read is kept. On failure it logs and sets errorMsg instead of throwing; the caller treats a
	 * null result as an undefined function.
	 */
	private MatchFunctionIntf getMatchFunction(String aFunctionCode){
		
		MatchFunctionIntf func = null;
		try{
			func = matchFunctionObjectMap.get(aFunctionCode);
			if(func != null)
				return func;
			
			if(dataStore == null){
				dataStore = new DataStoreUtil();
				dataStore.setDataStorePoolName(databasePoolName);
			}
			
			List<Object> params = new ArrayList<Object>();
			params.add(aFunctionCode);
			DataView view = dataStore.getData(LoadMatchFunctionCodeRefName, LoadMatchFunctionCodeSql,  params);
			int osSize = view.getRowCount();

			String className;
			for(int i = 0; i < osSize; i++){
				className = view.getFieldStr(i, "CLASSNAME");
				if(classCache == null)
					classCache = new ClassCache();
				
				func = (MatchFunctionIntf) classCache.generateObject(className);
				matchFunctionMap.put(aFunctionCode, className);
				matchFunctionObjectMap.put(aFunctionCode, func);
			}

			view.clearTableData();
			params.clear();
			
		}catch(Exception e){
			if(cat.isDebugEnabled())
				e.printStackTrace();
			errorMsg = "Match Mapping: Error Loading ouptut processing class: " + e;
			cat.error(errorMsg);
		}

		return func;
	}

	/**
	 * Does nothing if a record id is already held, so a repeated init keeps the first record. A
	 * query failure is logged into errorMsg and leaves matchRecordId null, so init stops early.
	 */
	private void loadMatchRecord(){
		
		try{
			
			if(matchRecordId != null)
				return;
			
			if(dataStore == null){
				dataStore = new DataStoreUtil();
				dataStore.setDataStorePoolName(databasePoolName);
			}
			
			List<Object> params = new ArrayList<Object>();
			params.add(processDate);
			params.add(processDate);
			params.add(matchName);
			DataView view = dataStore.getData(LoadMatchRecordRefName, LoadMatchRecordSql +  LoadMatchRecordNameSql, params);

			int osSize = view.getRowCount();
			for(int i = 0; i < osSize; i++){
				matchRecordId = (Long)view.getField(i, "RECORDID");
				matchRecordIdSet = (Long)view.getField(i, "RECORDIDSET");
				// A record with no id set stands for its own set.
				if(matchRecordIdSet == null)
					matchRecordIdSet = matchRecordId;
				matchType = view.getFieldStr(i, "MAPTYPE");
				outputClassName = view.getFieldStr(i, "CLASSNAME");
			}

			view.clearTableData();
			params.clear();
			
			if(matchRecordId == null || matchRecordIdSet == null){
				validationError = "Match Mapping: Cannot find match record ["+ matchName + "] effective on " + processDate;
				errorMsg = validationError;
				cat.error(validationError);
			}
			
			if(matchType == null)
				matchType = "";

		}catch(Exception e){
			if(cat.isDebugEnabled())
				e.printStackTrace();
			errorMsg = "Match Mapping: Error Loading mapping record Info: " + e;
			cat.error(errorMsg);
		}
	}

	/**
	 * Reads only RECORDID, MAPTYPE and MATCHNAME; the id set stays the one passed to init.
	 */
	private void loadMatchRecordById(){
		
		try{
			
			if(matchRecordId != null)
				return;
			
			if(dataStore == null){
				dataStore = new DataStoreUtil();
				dataStore.setDataStorePoolName(databasePoolName);
			}
			
			List<Object> params = new ArrayList<Object>();
			params.add(processDate);
			params.add(processDate);
			params.add(matchRecordIdSet);
			DataView view = dataStore.getData(LoadMatchRecordRefName, LoadMatchRecordSql +  LoadMatchRecordIdSetSql, params);

			int osSize = view.getRowCount();
			for(int i = 0; i < osSize; i++){
				matchRecordId = (Long)view.getField(i, "RECORDID");
				matchType = view.getFieldStr(i, "MAPTYPE");
				matchName = view.getFieldStr(i, "MATCHNAME");
			}

			view.clearTableData();
			params.clear();
			
			// Here a missing record shows up as an empty MATCHNAME.
			if(matchName == null || matchName.equals("")){
				validationError = "Match Mapping: Cannot find match record By Id [" + matchRecordIdSet + "] effective on " + processDate;
				cat.error(validationError);
				errorMsg = validationError;
			}
			
			if(matchType == null)
				matchType = "";

		}catch(Exception e){
			if(cat.isDebugEnabled())
				e.printStackTrace();
			errorMsg = "Match Mapping: Error Loading match record Info: " + e;
			cat.error(errorMsg);
		}
	}

	/**
	 * Each key row expands into one key per non-empty FIELDNAME1..5, in SORTORDER and then field
	 * order. For example, a row with FIELDNAME1 SKU and FIELDNAME2 UPC gives keys SKU then UPC,
	 * which are tested by OPERATION_FIELD1 and OPERATION_FIELD2 of each match row. The row-level
	 * parens are copied to each key, but setMatchedRules uses them only on the first and last key
	 * of the list.
	 */
	private void loadMatchRecordKeys(){
		
		List<Object> params = new ArrayList<Object>();
		try{
			
			// A cached list is shared with other instances for the same record, so it must not be
			// changed here.
			matchKeyList = matchKeyRecordMap.get(matchRecordId);
			if(matchKeyList != null)
				return;
			
			if(matchKeyList == null)
				matchKeyList = new ArrayList<Map<String, String>>();
			matchKeyList.clear();
			
			params.add(matchRecordId);
			DataView view = dataStore.getData(loadMatchRecordKeysRefName, loadMatchRecordKeysSql, params);

			Map<String, String> allKeyMap;
			Map<String, String> keyMap;
			String fieldName;
			int osSize = view.getRowCount();
			for(int i = 0; i < osSize; i++){
				
				allKeyMap = view.getDataMapStr(i);
				for(int x = 1; x <= KEY_COUNT; x++){
					fieldName = allKeyMap.get("FIELDNAME" + x);
					if(fieldName == null || fieldName.isEmpty())
						continue;

					keyMap = new HashMap<String, String>();
					keyMap.put("FIELDNAME", fieldName);
					keyMap.put("LEADINGPARENS", allKeyMap.get("LEADINGPARENS"));
					keyMap.put("LEADINGPARENS_FIELD", allKeyMap.get("LEADINGPARENS_FIELD" + x));
					keyMap.put("TRAILINGPARENS_FIELD", allKeyMap.get("TRAILINGPARENS_FIELD" + x));
					keyMap.put("LOGICALOP_FIELD", allKeyMap.get("LOGICALOP_FIELD" + x));
					keyMap.put("TRAILINGPARENS", allKeyMap.get("TRAILINGPARENS"));
					matchKeyList.add(keyMap);
				}
			}
			view.clearTableData();
			// Cached only after the whole result has been expanded.
			matchKeyRecordMap.put(matchRecordId, matchKeyList);

		}catch(Exception e){
			if(cat.isDebugEnabled())
				e.printStackTrace();
			errorMsg = "Match Mapping: Error Loading matching Keys: " + e;
			cat.error(errorMsg);
			
		}finally{
			if(params != null)
				params.clear();
			params = null;
		}

	}

	/**
	 * False when init stopped before loading keys because no record was found, or after
	 * finalCleanUp has dropped the key list.
	 */
	public boolean isValidMatchRecord(){

		if(matchKeyList == null || matchRecordId == null || matchRecordIdSet == null)
			return false;
		
		return true;
	}
	
	public String getValidationError(){
		return validationError;
	}
	
	/**
	 * Builds, once per record id, the cached list of match rows, merging rows that share
	 * MATCHGROUP and PRIORITYORDER into the first such row. A later row's numbered fields are
	 * appended after the existing ones: with KEYCOUNT 5, a second row's fields 1..5 become 6..10
	 * and KEYCOUNT becomes 10, and a third row's become 11..15. This keeps the field numbers lined
	 * up, by position, with the expanded key list.
	 */
	protected void loadMatchingRules(){
			                                       
		List<Object> params = null;
		List<Map<String, Object>> tmpFullList = null;
		try{
			
			// matchedList is non-null from here on, which is what lets doDataMatch run.
			if(matchedList == null)
				matchedList = new ArrayList<Map<String, Object>>();
			else
				matchedList.clear();

			tmpFullList = matchFullList.get(matchRecordId);
			if(tmpFullList == null){

				Map<String, Map<String, Object>> tmpMap = new HashMap<String, Map<String, Object>>();
				
				params = new ArrayList<Object>();
				params.add(matchRecordId);
				DataView view = dataStore.getData(loadMatchRecordMatchRefName, loadMatchRecordMatchSql, params);
	
				Map<String, Object> matchMap;
				int osSize = view.getRowCount();
				tmpFullList = new ArrayList<Map<String, Object>>();
				// The list is cached before it is filled; later rows are added to the same object.
				matchFullList.put(matchRecordId, tmpFullList);
	
				Integer keyCount, count;
				String key;
				for(int i = 0; i < osSize; i++){
					
					matchMap = view.getDataMap(i);
					
					Integer group = (Integer)matchMap.get("MATCHGROUP");
					Integer order = (Integer)matchMap.get("PRIORITYORDER");
					// For example, group 1 and priority 2 give the key "1_2".
					key = group.toString() + "_" + order.toString();
					
					// Rows sharing group and priority are merged into one rule with extra key fields
					Map<String, Object> oldMatch = tmpMap.get(key);
					
					if(oldMatch != null){
						keyCount = (Integer)oldMatch.get("KEYCOUNT");
						count = keyCount;
						
						for(int x = 1; x <= KEY_COUNT; x++){
							count++;
							oldMatch.put("OPERATION_FIELD" + count, matchMap.get("OPERATION_FIELD" + x));
							oldMatch.put("FUNCTION_FIELD" + count, matchMap.get("FUNCTION_FIELD" + x));
							oldMatch.put("STARTVALUE_FIELD" + count, matchMap.get("STARTVALUE_FIELD" + x));
							oldMatch.put("ENDVALUE_FIELD" + count, matchMap.get("ENDVALUE_FIELD" + x));
						}
						
						oldMatch.put("KEYCOUNT", new Integer( keyCount + KEY_COUNT));
					}else{
						matchMap.put("KEYCOUNT", new Integer(KEY_COUNT));
						tmpFullList.add( matchMap );
						tmpMap.put(key, matchMap);
					}
				}
				view.clearTableData();
			}

		}catch(Exception e){
			if(cat.isDebugEnabled())
				e.printStackTrace();
			errorMsg = "Match Mapping: Error Loading Match Rules: " + e;
			cat.error(errorMsg);

		}finally{
			if(params != null)
				params.clear();
		}

	}

	/**
	 * Appends to matchedList a copy of each cached row whose key tests pass for matchData; with no
	 * keys, every row passes. For the key at position x it runs the row's OPERATION_FIELD(x+1)
	 * function on the input field, with that row's start value, function and end value. Errors are
	 * logged into errorMsg and rethrown.
	 */
	protected void setMatchedRules() throws Exception {

		try{

			String statusMsg = "";
			
			List<Map<String, Object>> tmpFullList = matchFullList.get(matchRecordId);
			if(tmpFullList == null)
				return;

			if(matchKeyList == null || matchKeyList.size() == 0){
				matchedList.addAll(tmpFullList);
				return;
			}
			
			Map<String, Object> tmpMatchMap;
			Map<String, String> matchKey;
			boolean goodRow;
			
			int size = tmpFullList.size();
			int keySize = matchKeyList.size();
			int count;
			for(int i=0; i < size; i++){

				String matchField =	"";
				tmpMatchMap = tmpFullList.get(i);

				if(cat.isDebugEnabled())
					cat.debug("CCM Calc:  being compared to Charging Condition Id " + tmpMatchMap.get("CHARGINGCONDITIONID"));
				goodRow = true;
				
				String logicalOp;
				String lParens;
				String lParensField;
				String tParens;
				String tParensField;
				
				// Build a boolean expression from each key's result, then evaluate it
				String matchString = "(";
				count = 0;
				// goodRow is set true again after every key, so all keys are evaluated;
				// short-circuiting happens only inside the expression.
				for(int x=0; x < keySize && goodRow; x++){
					
					count++;
					goodRow = false;
					matchKey = matchKeyList.get(x);
					
					logicalOp = matchKey.get("LOGICALOP_FIELD");
					// Any operator other than OR joins with AND, and the last key gets no
					// operator.
					if(logicalOp != null && logicalOp.equals("OR"))
						logicalOp = " || ";
					else
						logicalOp = " && ";
					if(count == keySize)
						logicalOp = "";
					
					lParens = matchKey.get("LEADINGPARENS");
					// Row-level parens wrap the whole expression: the leading ones go only before
					// the first key, the trailing ones only after the last.
					if(lParens == null || x > 0)
						lParens = "";
					
					lParensField = matchKey.get("LEADINGPARENS_FIELD");
					if(lParensField == null)
						lParensField = "";
					
					tParens = matchKey.get("TRAILINGPARENS");
					if(tParens == null || count < keySize)
						tParens = "";

					tParensField = matchKey.get("TRAILINGPARENS_FIELD");
					if(tParensField == null)
						tParensField = "";
					
					// Key position maps to the row's field number, so the third key reads
					// OPERATION_FIELD3.
					String operation = (String)tmpMatchMap.get("OPERATION_FIELD" + count);
					if(operation == null){
						statusMsg = "Map Match: Missing Match Operator for {match name= " + matchName + ",MatchMap=" + tmpMatchMap + "}";
						throw new Exception(statusMsg);
					}
					
					Object startValue = tmpMatchMap.get("STARTVALUE_FIELD" + count);
					String endValue = (String)tmpMatchMap.get("ENDVALUE_FIELD" + count);
					String function= (String)tmpMatchMap.get("FUNCTION_FIELD" + count);
					
					matchField = matchKey.get("FIELDNAME");
					Object inputData = matchData.get(matchField);
					
					// A missing input value is still passed to the function as null.
					if(inputData == null){
						cat.debug("Missing Key Field " + matchField);
					}
						
					if(classCache == null)
						classCache = new ClassCache();
					
					matchKey = null;
					MatchFunctionIntf matchFunction = getMatchFunction(operation);
					if(matchFunction == null)
						throw new Exception("Map Match: Undefined function type: " + operation);
					
					goodRow = matchFunction.runFunction(inputData, startValue, function, endValue);
					// With keys SKU (OR) and UPC whose results are true and false, the expression
					// ends as (true || false), which evaluates to true.
					matchString = matchString + lParens + lParensField + goodRow + tParensField + tParens + logicalOp;
					
					goodRow = true;
					inputData = null;
					startValue = null;
					function = null;
					operation = null;
					matchFunction = null;
				}
				matchString = matchString + ")";
				goodRow = false;
				try{
					if(scriptEngineManager == null){
						scriptEngineManager = new ScriptEngineManager();
						scriptEngine = scriptEngineManager.getEngineByName("JavaScript");
					}
					Object result = scriptEngine.eval(matchString);
					
					// A script error leaves goodRow false, so the row counts as not matching.
					goodRow = Boolean.parseBoolean(result.toString());
				}catch( ScriptException e){
					e.printStackTrace();
				}
				
				if(goodRow)
					matchedList.add(new HashMap<String, Object>(tmpMatchMap));
				tmpMatchMap = null;
			}

		}catch(NullPointerException ex){
			
			errorMsg = "Match Mapping: NPE in MatchRule.loadMatchingRules() for {match name= " + matchName + "," + matchData + "}";
			cat.error(errorMsg);
			throw ex;
			
		}catch(Exception e){

			if(cat.isDebugEnabled())
				e.printStackTrace();
			errorMsg = "Match Mapping: Error Loading Match Rules: " + e;
			cat.error(errorMsg);
			throw e;
		}
	}
	
	/**
	 * Sample run: connects with the database settings from a schema config file, initialises a
	 * rule by name for a fixed date and matches one record with SKU and UPC values; it exits with
	 * 1 on any exception.
	 */
	public static void main(String[] args){
		
		try{
			
			JSONUtil.setSchemaConfigFile("c:/tmp/SchemaConfig.json");
			SchemaConfigIntf config = JSONUtil.schemaConfigIntf;
			Map<String, String> dbMap = config.getDatabaseMap();
			DataStoreUtil dataStore = new DataStoreUtil();
			dataStore.connectToDB(dbMap);

			MatchRule matchRule = new MatchRule();
			matchRule.init("Test Map Record", "2018-12-31");
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("SKU", "0123456789");
			data.put("UPC", "ABCDEFG");
			matchRule.doDataMatch(data);
			
		}catch(Exception e){
			e.printStackTrace();
			System.exit(1);
		}
		
		System.exit(0);
		
	}
}
