package com.cs.software.engine.datastore.database;

import com.cs.software.engine.DataFlowMessage;

/**
 * <code>DBPoolData</code> The statistics message of a connection pool: its service name, type,
 * name and JVM id, and the min, max and total number of connections, each kept as a message
 * parameter under the name of its constant.
 */
public class DBPoolData extends DataFlowMessage
{
	private static final long serialVersionUID = 1L;

	public static final String SERVICE_NAME = "ServiceName";
	public static final String TYPE = "Type";
	public static final String NAME = "Name";
	public static final String JVM_ID = "JvmId";
	public static final String MIN_CON = "MinCon";
	public static final String MAX_CON = "MaxCon";
	public static final String TOTAL_CON = "TotalCon";

	public DBPoolData( String aServiceName, String aType, String aName, String aJvmId )
	{
		setParam( SERVICE_NAME, aServiceName );
		setParam( TYPE, aType );
		setParam( NAME, aName );
		setParam( JVM_ID, aJvmId );
		// Only the total starts at 0; min and max stay unset until their setters run.
		setParam( TOTAL_CON, 0 );
	}

	public void setMinCon( int aMinCon )
	{ setParam( MIN_CON, aMinCon ); }

	/**
	 * Expects setMinCon to have run, since the cast needs an Integer parameter.
	 */
	public int getMinCon()
	{ return (Integer) getParam( MIN_CON ); }

	public void setMaxCon( int aMaxCon )
	{ setParam( MAX_CON, aMaxCon ); }

	public void setTotalCon( int aTotalCon )
	{ setParam( TOTAL_CON, aTotalCon ); }
}
