/*
 * Declares an account as getter and setter pairs over its fields. It extends Principal, so an
 * account can be passed wherever the Java security API expects a principal and must also supply
 * its getName.
 */
package com.cs.software.api;

import java.security.Principal;
import java.util.Date;
import java.util.Locale;

/**
 * A login account as the user database reads and saves it: identity, password hash, lockout
 * counters, dates and locale.
 */
public interface UserIntf extends Principal
  {
    /**
     * A numeric id kept apart from the login id, which is a string.
     */
    public long getUserId();

    public void setUserId(long anUserId);

    public String getLoginId();

    public void setLoginId(String aLoginId);

    public String getPassword();

    public void setPassword(String aPassword);

    public Date getExpiredDate();

    public void setExpiredDate(Date anExpiredDate);

    public Date getLastLogonDate();

    public void setLastLogonDate(Date aDate);

    public Date getLastPasswordChangedDate();

    public void setLastPasswordChangedDate(Date aDate);

    public boolean isPasswordNeverExpires();

    public void setPasswordNeverExpires(boolean aFlag);

    public boolean isForcedChangedPassword();

    public void setForcedChangedPassword(boolean aFlag);

    public boolean isForcedLocked();

    public void setForcedLocked(boolean aFlag);

    /**
     * An int count, set directly through its setter rather than raised by an increment call.
     */
    public int getNumberOfFailedAttempts();

    public void setNumberOfFailedAttempts(int aNumOfFailedAttempts);

    /**
     * These two day counts have setters only, so code holding just this interface can write them
     * but not read them back.
     */
    public void setNumOfDaysExpired(int aDays);

    public void setNumOfdaysNotLogged(int aDays);

    public String getFirstName();

    public void setFirstName(String aName);

    public String getLastName();

    public void setLastName(String aName);

    public String getEmail();

    public void setEmail(String anEmail);

    public String getCellPhone();

    public void setCellPhone(String aPhone);

    /**
     * The locale and the audit fields from here down are likewise write-only through this
     * interface. The changed-by and created-by values take a long, the same type as getUserId.
     */
    public void setUserLocale(Locale anUserLocale);

    public void setChangedBy(long changedBy);

    public void setCreatedBy(long createdBy);

    public void setChangedDate(Date aDate);

    public void setCreatedDate(Date aDate);
  }
