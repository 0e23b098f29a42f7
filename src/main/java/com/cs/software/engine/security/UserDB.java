package com.cs.software.engine.security;

import com.cs.software.api.UserIntf;
import com.cs.software.engine.datastore.DataStoreUtil;
import com.cs.software.engine.datastore.DataView;
import com.cs.software.engine.datastore.DatabaseQuery;
import com.cs.software.engine.datastore.database.TableAccess;
import com.cs.software.engine.util.DateUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * UserDB manages code associated with the User Database
 */
public class UserDB 
{
    /** The logger */
    private static Logger cat = LoggerFactory.getLogger(UserDB.class.getName());
    /** Database Access Class */
    private TableAccess userTable;
    /** The object used to read and write data */
    private DatabaseQuery databaseQuery;
    /** The data store connection */
    private DataStoreUtil dataStore;
    /** Cache the Password List */
    private List<String> passwordList;
    /** The user */
    private UserIntf user;
    /** The DataBase pool connection name */
    private String poolName;
    /** The Login ID */
    private String loginId;
    /** The error code */
    private static final int ERROR   = -2838;   
    /** The name of the class */
    private static final String NAME = "Security User DB";
    
    /**
     * Initialize the fields.
     */
    public UserDB()
    {
        // Reads and writes one user's row in cs_security_user, and that user's password history.
        user = null;
        loginId = "";
        passwordList = null;
        databaseQuery = null;
    }
    
    /**
     * Initialize the Class.
     * @param aDatabasePoolName a String representing the database connection name
     * @param anUser the user
     */
    public void init(String aDatabasePoolName, UserIntf anUser)
    {
        poolName = aDatabasePoolName;
        user = anUser;
        // A null user is replaced by an empty UserPrincipal, so later reads never start from null.
        if(user == null) user = new UserPrincipal();
    }
    
    /**
     * Get the UserPrincipal object.
     * @return the user.
     */
    public UserIntf getUser()
    {
        return user;
    }
    
    /**
     * Assign the data.
     * @param anUser the User.
     */
    public void setUser(UserIntf anUser)
    {
        user = anUser;
    }
    
    /**
     * Get the UserPrincipal object.
     * @return the UserPrincipal object.
     */
    public Principal getUserPrincipal()
    {
        return (user);
    }
    
    /**
     * Open a connection to the Database.
     * @throws Exception thrown if the database cannot be open.
     */
    private void openDatabase() throws Exception
    {
        // Reuses the open query until save() cleans it up and sets it to null, after which the
        // next call opens a new one.
        if(databaseQuery == null)
        {
        	databaseQuery = new DatabaseQuery(poolName);
        }
    }
    /**
     * Save the user data
     * @throws Exception any error
     */
    public void save() throws Exception
    {
        String loginId;
        Map<String, Object> userData;
        
        try
        {
            openDatabase();
            
            if(userTable == null ) userTable = new TableAccess(poolName, "cs_security_user");
            loginId = user.getLoginId();
            // A user without a login id is not written. The method returns without error, and the
            // finally block still releases the query.
            if (loginId == null || loginId.isEmpty()) return;
            
            userData = new HashMap<String, Object>();
            userData.put("LOGINID",loginId);
            userData.put("PASSWORD",user.getPassword());
            userData.put("EXPIREDDATE",user.getExpiredDate());
            userData.put("LASTLOGINDATE",user.getLastLogonDate());
            userData.put("LASTCHANGEDPASSWORDDATE",user.getLastPasswordChangedDate());
            userData.put("PASSWORDNEVEREXPIRES",new Boolean(user.isPasswordNeverExpires()));
            userData.put("FORCEDPASSWORDCHANGE",new Boolean(user.isForcedChangedPassword()));
            userData.put("FAILEDATTEMPTS",new Integer(user.getNumberOfFailedAttempts()));
            userData.put("FORCEDLOCKED",new Boolean(user.isForcedLocked()));
            
            userData.put("FIRSTNAME",user.getFirstName());
            userData.put("LASTNAME",user.getLastName());
            userData.put("EMAIL",user.getEmail());
            userData.put("CELLPHONE",user.getCellPhone());
            
            // Save the userData
            long userId = user.getUserId();
            // A positive USERID selects mode 2, keyed on USERID. Otherwise mode 1 is used, and the
            // generated identity is read back as for an insert.
            if(userId > 0) 
            {
                userData.put("USERID",new Long(user.getUserId()));
                userTable.applyTableData(databaseQuery, 2, userData);
            }
            else 
            {
                userTable.applyTableData(databaseQuery, 1, userData);
                Long newUserId = userTable.getIdentityLongValue();
                // A null identity leaves the user's id unchanged.
                if(newUserId != null) user.setUserId(newUserId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            if (cat.isDebugEnabled())
                cat.warn("Error logging Message to database: ", e);
            else
                cat.warn("Error logging Message to database: " + e);
            // Rethrown after logging; the finally block still runs.
            throw e;
        }
        finally
        {
            // Cleanup errors are only logged, so they cannot replace an exception already being
            // thrown.
            try
            {
                if (databaseQuery != null)
                {
                    databaseQuery.cleanUp();
                    databaseQuery = null;
                }
            }
            catch (Exception se1)
            {
                cat.error("Failed committing the new Message to Database: " + se1);
            }
        }
    }
    /**
     * Retrieve the UserData 
     * @param aLoginId the User's Login Id
     * @throws Exception the exception from an erro on the DataBase access
     */
    public void setUserData(String aLoginId) throws Exception
    {
        String userLookupRef = "SecUserLookup";
        String userLookup = "SELECT * FROM cs_security_user WHERE LOGINID = ?";
        
        setData(aLoginId, userLookupRef,userLookup);
    }
    
    /**
     * Retrieve the UserData 
     * @param aLookupId Login ID or USERID
     * @param aQueryRef Name for the data view
     * @param aUserQuery The SQL statement
     * @throws Exception the exception from an erro on the DataBase access
     */
    private void setData(String aLookupId, String aQueryRef, String aUserQuery) throws Exception
    {
        openDatabase();
        String tmpStr;
        
        List<Object> params = new ArrayList<Object>();
        params.add(aLookupId);
        
        databaseQuery.doQuery(aQueryRef, aUserQuery,params,false);
        DataView view = databaseQuery.getDataView(aQueryRef);
        // Exactly one row is required. No match and duplicate matches both raise the same "Invalid
        // Login".
        if(view.getRowCount() != 1) throw new Exception("Invalid Login");
        
        // The casts assume the driver returns Long, Integer, Boolean and Date for these columns;
        // any other type throws ClassCastException.
        user.setUserId((Long)view.getField(0,"USERID"));
        user.setLoginId(view.getFieldStr(0,"LOGINID"));
        String tmpPass = view.getFieldStr(0,"PASSWORD");
        // Unlike the name and contact fields, PASSWORD is not checked for null before trimming.
        user.setPassword(tmpPass.trim());
        Date expiredDate = (Date)view.getField(0,"EXPIREDDATE");
        if(expiredDate != null)
        {
            user.setExpiredDate(expiredDate);
        }
        
        tmpStr = view.getFieldStr(0,"FIRSTNAME");
        if(tmpStr != null) user.setFirstName(tmpStr.trim());
        tmpStr = view.getFieldStr(0,"LASTNAME");
        if(tmpStr != null) user.setLastName(tmpStr.trim());
        tmpStr = view.getFieldStr(0,"EMAIL");
        if(tmpStr != null) user.setEmail(tmpStr.trim());
        tmpStr = view.getFieldStr(0,"CELLPHONE");
        if(tmpStr != null) user.setCellPhone(tmpStr.trim());
        
        Integer failedAttempts = (Integer)view.getField(0,"FAILEDATTEMPTS");
        if(failedAttempts != null) user.setNumberOfFailedAttempts(failedAttempts);
        
        DateUtil dateUtil = new DateUtil();
        Date current = new Date();
        Date  lastChangedPass = (java.util.Date)view.getField(0,"LASTCHANGEDPASSWORDDATE");
        if(lastChangedPass != null)
        {
            // Whole days between now and the last password change. With no stored change date, the
            // change date becomes now and numOfDaysExpired is not set.
            user.setNumOfDaysExpired(dateUtil.getDateDiffInDays(current,lastChangedPass));
            user.setLastPasswordChangedDate(lastChangedPass);
        }
        else
        {
            user.setLastPasswordChangedDate(current);
        }
        
        Boolean forced = (Boolean)view.getField(0,"FORCEDPASSWORDCHANGE");
        if(forced != null) user.setForcedChangedPassword(forced);
        
        forced = (Boolean)view.getField(0,"FORCEDLOCKED");
        if(forced != null) user.setForcedLocked(forced.booleanValue());
        
        forced = (Boolean)view.getField(0,"PASSWORDNEVEREXPIRES");
        if(forced != null) user.setPasswordNeverExpires(forced.booleanValue());
        
        Date lastLogon = (Date)view.getField(0,"LASTLOGINDATE");
        if(lastLogon != null)
        {
            user.setLastLogonDate(lastLogon);
            // Whole days since the last login, only when a login date is stored.
            user.setNumOfdaysNotLogged(dateUtil.getDateDiffInDays(current, lastLogon));
        }
        
        tmpStr  = view.getFieldStr(0,"USERLOCALE");
        // USERLOCALE is split on underscores into language, country and variant. "en_US" gives en
        // and US. "en" gives only a language. "en__POSIX" gives an empty country and variant
        // POSIX. Text after a third underscore is dropped. Null or empty uses the JVM default
        // locale.
        if((tmpStr != null) && !tmpStr.equals("")) 
        {
            String language = "";
            String country  = "";
            String variant  = "";
            
            int field = 1;
            StringBuffer buf = new StringBuffer();
            for(int i = 0; i < tmpStr.length(); i++)
            {
                char a = tmpStr.charAt(i);
                if(a == '_')
                {
                    switch(field)
                    {
                        case 1: 
                        {
                            language = buf.toString();
                            break;
                        }
                        case 2: 
                        {
                            country = buf.toString();
                            break;
                        }
                        case 3: 
                        {
                            variant = buf.toString();
                            break;
                        }
                    }
                    buf = new StringBuffer();
                    field++;
                }
                else
                {
                    buf.append(a);
                }
            }
            switch(field)
            {
                case 1: 
                {
                    language = buf.toString();
                    break;
                }
                case 2: 
                {
                    country = buf.toString();
                   break;
                }
                case 3: 
                {
                    variant = buf.toString();
                    break;
                }
            }
            
            user.setUserLocale(new Locale(language, country, variant));
        }
        else
        {
            user.setUserLocale(Locale.getDefault());
        }
        
        Object tmp = view.getField(0,"CHANGEDBY");
        // Missing audit columns default to user id 1 and to the current time.
        if(tmp == null) tmp = new Long(1);
        user.setChangedBy(((Long)tmp));
        tmp = view.getField(0,"CREATEDBY");
        if(tmp == null) tmp = new Long(1);
        user.setCreatedBy(((Long)tmp));
        
        tmp = view.getField(0,"CHANGEDDATE");
        if(tmp == null) tmp =  new Date();
        user.setChangedDate((Date)tmp);
        tmp = view.getField(0,"CREATEDDATE");
        if(tmp == null) tmp =  new Date();
        user.setCreatedDate(((Date)tmp));
    }
    
    /**
     * Get a new User Object
     * @return a new UserIntf Object
     */
    public UserIntf getUserIntf()
    {
        return (new UserPrincipal());
    }
    
    /**
     * Get a new User Object
     * @param anUserId the UserID
     * @return a new UserIntf Object
     * @throws Exception error talking to database
     */
    public UserIntf getUserIntf(Long anUserId) throws Exception
    {
        // Replaces the held user with the loaded one, so getUser() returns it afterwards.
        user = new UserPrincipal();
        String userLookupRef = "SecUserLookup";
        String userLookup = "SELECT * FROM cs_security_user WHERE USERID = ?";
        
        // The numeric id is bound as its decimal string.
        setData(anUserId.toString(), userLookupRef, userLookup);
        
        return user;
    }
    
    /**
     * Get the list of Passwords for a user.
     * @param anUserId the User ID
     * @return list of passwords
     * @throws Exception error talking to database
     */
    public List<String>  getPasswords(Long anUserId) throws Exception
    {
        // The same list object is cleared and refilled, so a list returned earlier changes on each
        // call.
        if(passwordList != null) passwordList.clear();
        else passwordList = new ArrayList<String>();
        
        // Construct a password list
        try
        {
            if(dataStore == null)
            {
                dataStore = new DataStoreUtil();
                dataStore.setDataStorePoolName(poolName);
            }
                        
            // Oldest first, so the first one in the list is the one to remove
            String sqlStr = "SELECT * FROM cs_security_pwhistory WHERE USERID = ? ORDER BY HISTORYID";
            List<Object> params = new ArrayList<Object>();
            params.add(anUserId);
            DataView view = dataStore.getData("PWHistoryList", sqlStr,params);
            int rowCount = view.getRowCount();
            for(int i = 0; i < rowCount; i++)
            {
                passwordList.add(view.getFieldStr(i,"PASSWORD"));
            }
        }
        catch (Exception se)
        {
            cat.warn("Getting Password List SQL Exception: " + se);
            throw(new Exception("Getting Password List SQL Exception: " + se));
        }
        
        return passwordList;
    }
    
    /**
     * Add a new Password.
     * @param anUserId the User ID
     * @param aNewPassword the new  password
     * @return the number of rows effected
     * @throws Exception error talking to database
     */
    public int updatePasswordHistory(Long anUserId, String aNewPassword) throws Exception
    {
        // The oldest entry is removed first only if getPasswords has filled passwordList. For
        // example, with UniquePasswordCount 5 and four stored entries, the oldest is deleted and
        // the new one inserted.
        TableAccess bssSecPasswordHistory = new TableAccess(poolName, "cs_security_pwhistory");
        int numRows;
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("USERID",anUserId);
        params.put("PASSWORD",aNewPassword);
        
        // Need to remove a password if we have too many
        if(passwordList != null)
        {
            if(passwordList.size() > (UserPrincipal.UniquePasswordCount - 1))
            {
                // We have too many passwords, remove the first one in the list
                String password = passwordList.get(0);
                
                try
                {
                    if(dataStore == null)
                    {
                        dataStore = new DataStoreUtil();
                        dataStore.setDataStorePoolName(poolName);
                    }
                    List<Object> delParams = new ArrayList<Object>();
                    delParams.add(anUserId);
                    delParams.add(password);
                    
                    // Matches by value, so every history row of this user with that password is
                    // removed.
                    String sqlStrDel = "DELETE FROM cs_security_pwhistory WHERE USERID = ? AND PASSWORD = ?";
                    dataStore.doSql(sqlStrDel, delParams);
                }
                catch(Exception e)
                {
                    // A failed delete is only logged; the new password is still inserted.
                    cat.warn("Error removing password from history: " + e);
                }
            }
        }
        
        // Always 1; failures are reported by the exception instead.
        numRows = 1;
        try
        {
            openDatabase();
            bssSecPasswordHistory.applyTableData(databaseQuery, 1, params);
        }
        catch (Exception se)
        {
            cat.warn("Updating Password List Exception: " + se);
            throw(new Exception("Updating Password List Exception: " + se));
        }
        
        return numRows;
    }
    
    /**
     * Produce a hash code for the object
     * @return the hash
     */
    @Override
    public int hashCode()
    {
        // loginId must not be null; the constructor sets it to an empty string.
        return (super.hashCode() + loginId.hashCode());
    }
    
    /**
     * Get the name of the User DB.
     * @return the name of the User DB.
     */
    public String getName()
    {
        return(NAME);
    }
    
    /**
     * Get the Error Code.
     * @return the Error Code.
     */
    public static int getError()
    {
        return(ERROR);
    }
}
