package com.cs.software.engine.datastore;

import com.cs.software.api.DataStoreParamIntf;

import java.text.Format;

/**
 * The common part of a column descriptor: the class type (TypeIntf) and the database type
 * (TypeDBIntf) both carry the column position, name, format and row storage.
 */
public interface TypeBaseIntf
{
    public DataStoreParamIntf createDBParam();
    public TypeIntf getTypeIntf();
    public void setTypeIntf(TypeIntf aType);
    /** @return the zero-relative position of the column */
    public int getColumnPosition();
    public void setColumnPosition(int aColumnPosition);
    public String getColumnName();
    /**
     * Binds the row storage that DataView later reaches for this column.
     */
    public void setDataIntf(DataIntf aData);
    /**
     * A null format leaves DataView.getFieldStr using the storage's own text.
     */
    public Format getFormat();
    public void setFormat(Format aFormat);
    public int getDefError();
}
