package com.cs.software.engine.datastore.storage;

import com.cs.software.engine.datastore.MetadataIntf;
import com.cs.software.engine.datastore.TypeBaseIntf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Metadata keeps the types of a table or class twice: by column position and by name. Subclasses
 * fill both lists; DBMetadata does it from the columns of a result set.
 */
public abstract class Metadata implements MetadataIntf, Cloneable
{
   private static final int DEF_ERROR_CODE = -2838;

   /** The driver the types come from; DBMetadata sets 1 for a database table. */
   protected int driverNum;
   /** The types in column order. */
   protected List<TypeBaseIntf> typeByNum;
   /** The types by column name. */
   protected Hashtable<String, TypeBaseIntf> typeByName;
   private String className;

   public Metadata (String aClassName)
   {
      className = aClassName;
      typeByNum = new ArrayList<TypeBaseIntf> ();
      // Hashtable takes no null keys or values, so a type with a null name cannot be added by
      // name.
      typeByName = new Hashtable<String, TypeBaseIntf> ();
   }

   /**
    * Abstract so each subclass returns a copy of its own class.
    */
   @Override
   public abstract Object clone ();

   @Override
   public String getClassName ()
   {
      return className;
   }

   @Override
   public int getNumberFields ()
   {
      // Counts typeByNum only, so a type that is only in typeByName is not counted.
      return typeByNum.size ();
   }

   /**
    * @return The types in column order.
    */
   @Override
   public Enumeration<TypeBaseIntf> getDataFields ()
   {
      // The enumeration runs over the live list; changing typeByNum while it is read throws
      // ConcurrentModificationException.
      return Collections.enumeration (typeByNum);
   }

   @Override
   public int getDefError ()
   {
      return DEF_ERROR_CODE;
   }
}
