package com.cs.software.engine.security;

import com.cs.software.api.GenPasswordIntf;
import com.cs.software.api.UserIntf;
import com.cs.software.api.Variables;
import com.cs.software.engine.util.DateUtil;

import java.io.Serializable;
import java.security.Principal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds one login account's state, password hash and lockout counters; the static policy fields
 * below are shared by every instance.
 */
public class UserPrincipal implements UserIntf, Serializable
  {
    // Fields
    private static final long serialVersionUID = 9038190770688279642L;
    /**
     * Same value as the default error code used by the thread pool classes, returned through
     * getError().
     */
    private static final int ERROR = -9119;

    // Maximum number of days without logging in before the account is locked (0 = no limit)
    public static int MaxIdlePeriod = 0;

    // Default allowed number of failed attempts
    public static int FailedAttempts = 5;

    // Number of unique passwords required
    public static int UniquePasswordCount = 5;

    // Maximum number of days a password is used before a change is forced at logon (0 = no limit)
    public static int MaxLifeOfPassword = 0;

    /**
     * These three are filled together by setUserLocale, so the two format strings always follow
     * the current locale.
     */
    private Locale userLocale;
    private String dateFormatStr;
    private String dateTimeFormatStr;

    private Date lastLogonDate;
    private Date lastPasswordChangedDate;
    private Date expiredDate;
    private Date createdDate;
    private Date changedDate;

    private String loginId = "";
    private String password;
    private String firstName;
    private String lastName;
    private String email;
    private String cellPhone;
    private String location;
    private String sessionCsrfToken; // Session Cross Site Request Forgery Token

    private long userId = 0l;
    private long createdBy;
    private long changedBy;

    private int numOfDaysExpired;
    private int numOfDaysNotLogged;
    private int numOfFailedAttempts;

    private boolean forcedLocked;
    private boolean forcedChangedPassword;
    private boolean passwordNeverExpires;
    private boolean newPasswordRequired;

    // Constructor
    public UserPrincipal()
      {
        firstName = "";
        lastName = "";
        email = null;
        password = null;

        lastLogonDate = null;
        expiredDate = null;

        forcedLocked = false;
        forcedChangedPassword = false;
        passwordNeverExpires = false;

        // -1 marks the day counters as not yet computed; a successful logon sets the idle counter
        // to 0.
        numOfDaysNotLogged = -1;
        numOfDaysExpired = -1;
        numOfFailedAttempts = 0;

        // Placeholder value until setSessionCsrfToken is called for the session.
        sessionCsrfToken = "TOKEN Goes Here";

        createdDate = null;
        setCreatedBy(0);

        changedDate = null;
        setChangedBy(0);
      }

    @Override
    public int hashCode()
      {
        // Two instances with the same login ID are equal, so they hash alike.
        return loginId.hashCode();
      }

    // Getters & Setters
    public String getFirstName()
      {
        return firstName;
      }

    public void setFirstName(String aName)
      {
        this.firstName = aName;
      }

    public String getLastName()
      {
        return lastName;
      }

    public void setLastName(String aName)
      {
        this.lastName = aName;
      }

    // Returns the firstname and lastname separated by a space
    public String getFullName()
      {
        // A null first or last name shows up as the text "null" in the result.
        return new String(firstName + " " + lastName);
      }

    public String getEmail()
      {
        return email;
      }

    public void setEmail(String anEmail)
      {
        this.email = anEmail;
      }

    public String getCellPhone()
      {
        return cellPhone;
      }

    public void setCellPhone(String aPhone)
      {
        this.cellPhone = aPhone;
      }

    public String getName()
      {
        return loginId;
      }

    public String getSessionCsrfToken()
      {
        return sessionCsrfToken;
      }

    public void setSessionCsrfToken(String token)
      {
        this.sessionCsrfToken = token;
      }

    // Send the login Id to the string
    @Override
    public String toString()
      {
        return ("UserPrincipal: " + loginId);
      }

    public int getNumberOfFailedAttempts()
      {
        return numOfFailedAttempts;
      }

    public void setNumberOfFailedAttempts(int aNumOfFailedAttempts)
      {
        this.numOfFailedAttempts = aNumOfFailedAttempts;
      }

    @Override
    public boolean equals(Object anObj)
      {
        if (anObj == null)
          {
            return false;
          }

        // Any Principal with the same name compares equal; a non-Principal argument throws
        // ClassCastException, and a null loginId throws NullPointerException.
        return this.loginId.equals(((Principal) anObj).getName());
      }

    /*
     * -------------------------------------------------------------------------------------------------------------
     */

    public String getLoginId()
      {
        return loginId;
      }

    public void setLoginId(String aLoginId)
      {
        this.loginId = aLoginId;
      }

    public long getUserId()
      {
        return userId;
      }

    public void setUserId(long anUserId)
      {
        this.userId = anUserId;
      }

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Password section -------------------------------------------------------------------------------------------------------------
     */

    // Get the encrypted password - BCrypt encoded
    public String getPassword()
      {
        return password;
      }

    // Set the stored password as given (no encryption is applied)
    public void setPassword(String aPassword)
      {
        this.password = aPassword;
      }

    // Define the last logon date
    public Date getLastLogonDate()
      {
        return lastLogonDate;
      }

    public void setLastLogonDate(Date aDate)
      {
        this.lastLogonDate = aDate;
      }

    // Define the last time the password was changed
    public Date getLastPasswordChangedDate()
      {
        return lastPasswordChangedDate;
      }

    public void setLastPasswordChangedDate(Date aDate)
      {
        this.lastPasswordChangedDate = aDate;
      }

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Set the login status for the user. On a successful logon the last logon date is set and the counters are
     * reset, otherwise the number of failed attempts is increased.
     * -------------------------------------------------------------------------------------------------------------
     */
    public void setLogonStatus(boolean aLogonStatus)
      {
        if (aLogonStatus)
          {
            // A good logon clears the expiry date, resets the idle and failed-attempt counters and
            // stamps the logon time.
            this.lastLogonDate = new Date();
            this.expiredDate = null; // If you can login, then you are no longer locked
            this.numOfDaysNotLogged = 0;
            this.numOfFailedAttempts = 0;
          }
        else
          {
            // A bad logon only counts the attempt; the caller decides when the count means
            // locking.
            numOfFailedAttempts++;
          }
      }

    // Will test the current status of the user account using expired date information
    public boolean isDisabled()
      {
        Date today = new Date();

        // The account counts as disabled from the expiry moment onward; an expiry in the future
        // still allows use.
        if ((expiredDate != null) && (!expiredDate.after(today)))
          {   // Disabled during the expired date or earlier
            return (true);
          }

        return (false);
      }

    // Will set the current status of the user account by putting it in the disabled status
    public void setDisabled()
      {
        // Expiring at the current instant makes isDisabled return true at once.
        this.expiredDate = new Date();
      }

    // Gets the expired date
    public Date getExpiredDate()
      {
        return expiredDate;
      }

    public void setExpiredDate(Date anExpiredDate)
      {
        this.expiredDate = anExpiredDate;
      }

    // Force user to change password at login
    public boolean isForcedChangedPassword()
      {
        return forcedChangedPassword;
      }

    public void setForcedChangedPassword(boolean aFlag)
      {
        this.forcedChangedPassword = aFlag;
      }

    // Check to see if user is forced to not be able to login
    public boolean isForcedLocked()
      {
        return forcedLocked;
      }

    public void setForcedLocked(boolean aFlag)
      {
        this.forcedLocked = aFlag;
      }

    // Skip the check on password expiration - password will be good for all time
    public boolean isPasswordNeverExpires()
      {
        return passwordNeverExpires;
      }

    public void setPasswordNeverExpires(boolean aFlag)
      {
        this.passwordNeverExpires = aFlag;
      }

    // Number of days the password has expired
    public int getNumOfDaysExpired()
      {
        return numOfDaysExpired;
      }

    public void setNumOfDaysExpired(int aDays)
      {
        this.numOfDaysExpired = aDays;
      }

    // Number of days not logged onto the system
    public int getNumOfdaysNotLogged()
      {
        return numOfDaysNotLogged;
      }

    public void setNumOfdaysNotLogged(int aDays)
      {
        this.numOfDaysNotLogged = aDays;
      }

    public static int getError()
      {
        return ERROR;
      }

    public Date getCreatedDate()
      {
        return createdDate;
      }

    public void setCreatedDate(Date aDate)
      {
        this.createdDate = aDate;
      }

    public Date getChangedDate()
      {
        return changedDate;
      }

    public void setChangedDate(Date aDate)
      {
        this.changedDate = aDate;
      }

    public void setChangedBy(long changedBy)
      {
        this.changedBy = changedBy;
      }

    public void setCreatedBy(long createdBy)
      {
        this.createdBy = createdBy;
      }

    public long getCreatedBy()
      {
        return createdBy;
      }

    public long getChangedBy()
      {
        return changedBy;
      }

    // Get the user locale - which is used for conversions
    public Locale getUserLocale()
      {
        // Falls back to the JVM default locale on first use, which also fills in the date formats.
        if (userLocale == null)
          {
            setUserLocale(Locale.getDefault());
          }

        return userLocale;
      }

    // Set the user locale value
    public void setUserLocale(Locale anUserLocale)
      {
        this.userLocale = anUserLocale;

        DateUtil dateUtil = new DateUtil();
        // Passing -9999 as the time style asks for the date part only.
        dateFormatStr = dateUtil.getDateTimeInstanceFormat(DateFormat.SHORT, -9999, userLocale);           // Get a date format only for the user
        dateTimeFormatStr = dateUtil.getDateTimeInstanceFormat(DateFormat.SHORT, DateFormat.MEDIUM, userLocale);   // Get the date time format for the user
      }

    // Get the user dateFormat - which is dependent upon the locale
    public String getDateFormat()
      {
        // The format strings are built as a side effect of setting the locale, so a missing one
        // triggers that step.
        if (dateFormatStr == null)
          {
            setUserLocale(Locale.getDefault());
          }

        return dateFormatStr;
      }

    public String getDateTimeFormat()
      {
        if (dateTimeFormatStr == null)
          {
            setUserLocale(Locale.getDefault());
          }

        return dateTimeFormatStr;
      }

    /*
     * ===============================================================================================================
     * Check to see if the user is valid for use with the system.
     * ===============================================================================================================
     */
    public boolean isValid(String aDatabasePoolName, String aLoginId, String aPassword, boolean aSkipPasswordCheck)
        throws Exception
      {
        // The DB helper is bound to this object, so loading user data fills in this instance's
        // fields.
        UserDB userDb = new UserDB();

        userDb.init(aDatabasePoolName, this);

        try
          {
            // Load the user data
            if (this.loginId != null)
              {     // Check to see if the login ID changed
                // Reloads only when the requested login ID differs from the one already held, so
                // repeated checks for the same user reuse loaded data.
                if (!aLoginId.equals(this.loginId))
                  {
                    userDb.setUserData(aLoginId);     // Reload because something changed
                  }
              }
            else
              {
                userDb.setUserData(aLoginId);
              }

            // Status is checked before the password, so disabled or locked accounts fail without
            // counting an attempt.
            checkStatus();

            // If it was issued that the password does not matter, then allow login no matter what
            if (aSkipPasswordCheck)
              {
                // Skipping the password still records the logon and clears failures, but leaves
                // the expiry date and idle counter as they were.
                lastLogonDate = new Date();
                numOfFailedAttempts = 0;
              }
            else
              {
                // Check to see if the password was correct
                checkPassword(aPassword, aLoginId);
              }
          }
        catch (Exception e)
          {
            // Saves even on failure so the increased failed-attempt count and any lock persist
            // before the exception reaches the caller.
            userDb.save(); // Do not lose the changes made to the user data

            throw (e);
          }

        // Do not lose the changes made to the user data
        userDb.save();

        // Only returns true; every failure is reported by an exception.
        return (true);
      }

    /*
     * -------------------------------------------------------------------------------------------------------------
     * Set the plain text password. This will convert this to the encrypted password -------------------------
     * -------------------------------------------------------------------------------------------------------------
     */
    public void setPlainTextPassword(String aPassword)
      {
        // Stores only the hash produced by the configured password class, never the plain text.
        password = computeBCrypt(aPassword);
      }

    /*
     * ===============================================================================================================
     * Get the user location where they reside.
     * ===============================================================================================================
     */
    public String getLocation()
      {
        return location;
      }

    /*
     * ===============================================================================================================
     * Sets the user location where they reside.
     * ===============================================================================================================
     */
    public void setLocation(String aLocation)
      {
        this.location = aLocation;
      }

    /*
     * ===============================================================================================================
     * Checks to see if a new password is required.
     * ===============================================================================================================
     */
    public boolean isNewPasswordRequired()
      {
        return newPasswordRequired;
      }

    /*
     * ===============================================================================================================
     * Sets whether a new password is required.
     * ===============================================================================================================
     */
    public void setNewPasswordRequired(boolean aPasswordRequired)
      {
        this.newPasswordRequired = aPasswordRequired;
      }

    /*
     * ===============================================================================================================
     * Check the password and set authentication information
     * ===============================================================================================================
     */
    private void checkPassword(String plaintextPassword, String loginId) throws Exception
      {
        // Check the password and make sure it matches the stored one.
        if ((plaintextPassword == null) || (!compareBCrypt(plaintextPassword, this.password)))
          {
            // A null password counts as a failed attempt just like a wrong one.
            setLogonStatus(false);

            // With the default limit of 5, the fifth consecutive failure locks the account.
            if (numOfFailedAttempts >= FailedAttempts)
              {
                setForcedLocked(true);
              }

            if (forcedLocked)
              {
                throw new Exception("INVALID LOGIN - LOCKED");
              }
            else
              {
                throw new Exception("INVALID LOGIN!");
              }
          }

        // Only set as logged on if the password is good.
        setLogonStatus(true);

        // Check to make sure if the password is old and they should change it
        if ((MaxLifeOfPassword > 0) && !passwordNeverExpires)
          {
            // Example: a 90 day password life with numOfDaysExpired at 90 or more gives 0 or less,
            // so a change is forced at this logon.
            int tmpNum = MaxLifeOfPassword - numOfDaysExpired;

            if (tmpNum < 1)
              {
                setForcedChangedPassword(true);
              }
          }
      }

    /*
     * ===============================================================================================================
     * Check to see if the user account is active -- and can be used
     * ===============================================================================================================
     */
    private void checkStatus() throws Exception
      {
        // If the number of days not used is more than the max defined, then lock the account
        if ((MaxIdlePeriod > 0) && (numOfDaysNotLogged > MaxIdlePeriod))
          {
            // Example: a MaxIdlePeriod of 30 locks an account idle for 31 days; the lock is set
            // before the checks below so this same attempt fails.
            forcedLocked = true;
          }

        // Disabled accounts can never be used
        if (isDisabled())
          {
            // Checked before the lock so a disabled account reports DISABLED even when also
            // locked.
            throw new Exception("INVALID LOGIN - DISABLED");
          }

        // Locked accounts cannot be used
        if (forcedLocked)
          {
            throw new Exception("INVALID LOGIN - LOCKED");
          }
      }

    /*
     * ===============================================================================================================
     * Will encrypt the password using BCrypt
     * ===============================================================================================================
     */
    private String computeBCrypt(String aPassword)
      {
        GenPasswordIntf genPass = Variables.getPasswordClass();
        String hash = genPass.encyptPassword(aPassword);

        return (hash);
      }

    /*
     * ===============================================================================================================
     * Will compare the two items using encrypted BCrypt
     * ===============================================================================================================
     */
    private boolean compareBCrypt(String aPassword, String hash)
      {
        try
          {
            GenPasswordIntf genPass = Variables.getPasswordClass();

            if (!genPass.comparePass(aPassword, hash))
              {
                return (false);
              }
          }
        catch (Exception e)
          {
            // Any error from the password class, such as a malformed stored hash, counts as a
            // mismatch.
            return (false);
          }

        return (true);
      }
  }
