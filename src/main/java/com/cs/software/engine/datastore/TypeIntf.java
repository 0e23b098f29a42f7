package com.cs.software.engine.datastore;

/**
 * The class type of a field (storage.Type and its subclasses): its name, size, Java class and
 * the source fragments generated for it.
 */
public interface TypeIntf extends TypeBaseIntf
{
    public int getFieldNumber();
    public void setFieldNumber(int aFieldNumber);
    /**
     * DataView uses this name as the map key and as the XML element name.
     */
    public String getFieldName();
    public void setFieldName(String aFieldName);
    public String getDriverFieldName();
    public void setDriverFieldName(String aDriverFieldName);
    public boolean isRequired();
    public void setRequired(boolean aRequired);
    /**
     * Set by DBAccess.loadMetaData from its trim argument.
     */
    public boolean isTrimFlag();
    public void setTrimFlag(boolean aTrimFlag);
    public int getFieldSize();
    public void setSize(int aFieldSize);
    /** @return the field descriptor code, one of Type.FD_* */
    public int getFieldType();
    public Class<?> getClassType();
    public String getClassName();
    public String buildSetField(String anIndent, String aPropertyName, String aData);
}
