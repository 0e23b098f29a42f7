/*
 * Applies per-field ETL rules to a matched data row. runMatchOutput reads the record id, group and
 * priority from the match row, and loadMatchRecordETL fetches the matching rule rows in sort
 * order. Each rule writes up to ten fields into matchData, either copying a literal input or
 * passing it through a MatchETLIntf object built from a class name. A later rule row overwrites an
 * earlier one for the same field name, and init must have supplied both maps first.
 */
package com.cs.software.engine.match.output;

import com.cs.software.api.MatchETLIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.util.ClassCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchOutputETL extends com.cs.software.engine.match.output.MatchOutputBase
{
  private static final long serialVersionUID = -1378120010675134311L;
  private static final int DEF_ERROR_CODE = -9119;
  
  /**
   * Number of numbered field slots per rule row, matching the ten FIELDNAME aliases and joins in
   * the query below.
   */
  private static final int MATCHCOUNT = 10;
  private static final String LoadMatchRecordEtlRefName = "LoadMatchRecordEtlInfo";
  /**
   * Each left join turns a field-id column into a field name, and a null id yields a null
   * FIELDNAMEn, which ends the field loop.
   */
  private static final String LoadMatchRecordEtlSql = "SELECT R.*,"
                                +" TF1.FIELDNAME AS FIELDNAME1,"
                                +" TF2.FIELDNAME AS FIELDNAME2,"
                                +" TF3.FIELDNAME AS FIELDNAME3,"
                                +"  TF4.FIELDNAME AS FIELDNAME4,"
                                +" TF5.FIELDNAME AS FIELDNAME5,"
                                +" TF6.FIELDNAME AS FIELDNAME6,"
                                +" TF7.FIELDNAME AS FIELDNAME7,"
                                +"  TF8.FIELDNAME AS FIELDNAME8,"
                                +" TF9.FIELDNAME AS FIELDNAME9,"
                                +" TF10.FIELDNAME AS FIELDNAME10"
                                +" FROM cs_map_recordmatchetl R"
                                +"  LEFT OUTER JOIN cs_setup_tablefield TF1 ON R.TABLEFIELDID_FIELD1 = TF1.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF2 ON R.TABLEFIELDID_FIELD2 = TF2.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF3 ON R.TABLEFIELDID_FIELD3 = TF3.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF4 ON R.TABLEFIELDID_FIELD4 = TF4.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF5 ON R.TABLEFIELDID_FIELD5 = TF5.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF6 ON R.TABLEFIELDID_FIELD6 = TF6.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF7 ON R.TABLEFIELDID_FIELD7 = TF7.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF8 ON R.TABLEFIELDID_FIELD8 = TF8.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF9 ON R.TABLEFIELDID_FIELD9 = TF9.TABLEFIELDID"
                                +" LEFT OUTER JOIN cs_setup_tablefield TF10 ON R.TABLEFIELDID_FIELD10 = TF10.TABLEFIELDID"
                                +" WHERE R.RECORDID = ? AND R.MATCHGROUP = ? AND R.PRIORITYORDER = ?"
                                +" ORDER BY R.SORTORDER";
  private ClassCache classCache;
  private List<Map<String, Object>> matchedList;
  private Long matchRecordId;
  private Integer matchGroup;
  private Integer priorityOrder;
  
  @Override
  public void runMatchOutput()
  {
    // The casts need the match row to hold RECORDID as a Long and MATCHGROUP and PRIORITYORDER as
    // Integers, otherwise a ClassCastException escapes this method.
    matchRecordId = (Long) matchMap.get("RECORDID");
    matchGroup = (Integer) matchMap.get("MATCHGROUP");
    priorityOrder = (Integer) matchMap.get("PRIORITYORDER");
    // A failed load only prints its stack trace, so the loop below then sees an empty or partly
    // filled list.
    loadMatchRecordETL();
    for(int i = 0; i < matchedList.size(); i++)
    {
      Map<String, Object> mapData = matchedList.get(i);
      for(int x = 1; x <= MATCHCOUNT; x++)
      {
        String fieldName = (String)mapData.get("FIELDNAME" + x);
        // Slots are read in order, and the first one without a field name ends the row, so a gap
        // at slot 3 skips slots 4 to 10 even when they are set.
        if (fieldName == null || fieldName.isEmpty()) break;
        String fieldInput = (String)mapData.get("INPUTVALUE_FIELD" + x);
        String fieldFunction = (String)mapData.get("FUNCTION_FIELD" + x);
        String functionValue = (String)mapData.get("FUNCTIONVALUE_FIELD" + x);
        if (fieldFunction != null && !fieldFunction.isEmpty())
        {
          if (classCache == null) classCache = new ClassCache();
          // A class name that yields no object leaves the field untouched, unlike the literal
          // branch below.
          MatchETLIntf matchFunc = (MatchETLIntf)classCache.generateObject(fieldFunction);
          if (matchFunc != null)
          {
            try
            {
              // For ConvertSql the second argument is the SQL text, and for ConvertJavaScript it
              // is a "path::function" pair.
              String newValue = matchFunc.doFunction(fieldInput, functionValue);
              matchData.put(fieldName, newValue);
              // shutdown runs only after success; an exception prints its trace, leaves the field
              // unchanged and moves on to the next slot.
              matchFunc.shutdown();
            }
            catch(Exception e)
            {
              e.printStackTrace();
            }
          }
        }
        else
        {
          // Without a function, the configured input value is copied as is, including null.
          matchData.put(fieldName, fieldInput);
        }
      }
    }
    System.out.println("Match Output ETL Class!");
    System.out.println("Match Row: " + matchMap);
    System.out.println("Data Row: " + matchData);
  }
  
  private void loadMatchRecordETL()
  {
    List<Object> params = new ArrayList<Object>();
    try
    {
      if (matchedList == null) matchedList = new ArrayList<Map<String, Object>>();
      matchedList.clear();
      // These three values bind in order to the three placeholders in the WHERE clause.
      params.add(matchRecordId);
      params.add(matchGroup);
      params.add(priorityOrder);
      DataStoreUtil dataStore = new DataStoreUtil();
      dataStore.setDataStorePoolName(Variables.DS_MYSQL);
      DataView view = dataStore.getData(LoadMatchRecordEtlRefName, LoadMatchRecordEtlSql, params);
      int osSize = view.getRowCount();
      for(int i = 0; i < osSize; i++)
      {
        Map<String, Object> dataMap = view.getDataMap(i);
        matchedList.add(dataMap);
      }
      view.clearTableData();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if (params != null) params.clear();
      params = null;
    }
  }

  @Override
  public int getDefError()
  {
    return DEF_ERROR_CODE;
  }
}
