package com.cs.software.engine.threadpool;

import com.cs.software.engine.DataFlowMessage;

/**
 * ThreadPoolData is the statistics message of a thread manager, a pool or a worker:
 * its service name, type, name and JVM id, and the min, max and total number of threads,
 * each kept as a message parameter under the name of its constant.
 */

public class ThreadPoolData extends DataFlowMessage {

	private static final long serialVersionUID = 1L;

	public static final String SERVICE_NAME = "ServiceName";
	public static final String TYPE = "Type";
	public static final String NAME = "Name";
	public static final String JVM_ID = "JvmId";
	public static final String MIN = "Min";
	public static final String MAX = "Max";
	public static final String TOTAL = "Total";

	public ThreadPoolData(String aServiceName,String aType,String aName,String aJvmId) {
		setParam(SERVICE_NAME,aServiceName);
		setParam(TYPE,aType);
		setParam(NAME,aName);
		setParam(JVM_ID,aJvmId);
		// TOTAL starts as an Integer 0 so the counters can unbox it; MIN and MAX stay unset until
		// their setters run.
		setParam(TOTAL,0);
	}

	public void setMin(int aMin) {
		setParam(MIN,aMin);
	}

	public void setMax(int aMax) {
		setParam(MAX,aMax);
	}

	public synchronized void addTotal() {
		// synchronized so two concurrent updates cannot lose a count; this holds only while TOTAL
		// is changed through these two methods.
		setParam(TOTAL,(Integer) getParam(TOTAL) + 1);
	}

	public synchronized void subtractTotal() {
		// Nothing stops the count from going below zero.
		setParam(TOTAL,(Integer) getParam(TOTAL) - 1);
	}

} // ** ThreadPoolData **
