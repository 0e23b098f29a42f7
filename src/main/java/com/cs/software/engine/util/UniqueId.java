package com.cs.software.engine.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Provides unique identifiers built from a tag, a random number, the local
 * host name and a running counter. <p>
 * 
 */
public class UniqueId {
	private final static int DEF_ERROR_CODE = -9119;
	private static String inetAddr;
	private static String tag = "BSS";
	private static long randomNumber = 0;
	private static long idNumber = 0;
	
	/**
	 * Prevents a default instance from being created.
	 */
	private UniqueId(){}

	public static long getRandomNumber()
	{
		return randomNumber;
	}
	
	/**
	 * Initializes the generator once; later calls are ignored.
	 * 
	 *@param aNumber starting value of the running counter
	 *@param aTag tag placed in every generated id
	 */
	public static void init(long aNumber, String aTag)
	{
		// A drawn random value of 0 leaves this guard open, so the next call reinitializes the
		// counter, tag and host name.
		if (randomNumber != 0)
			return;	//already initialized
		
		idNumber = aNumber;
		tag		 = aTag;
		try {
			InetAddress hostAddr = InetAddress.getLocalHost();
           	inetAddr = hostAddr.getHostName();
		} 
		catch (UnknownHostException uhe) {
			inetAddr = new String("local");
		}
		// The random number is drawn last, so init counts as done only after the tag and host name
		// are set.
		randomNumber = (new Random(System.currentTimeMillis())).nextLong();
	}
	
	/**
	 * Generates a unique id. When the counter reaches its maximum a new
	 * random number is drawn and the counter starts again at 1.
	 * 
	 *@return String
	 */
	public synchronized static String getId()
	{
		idNumber++;
		// The counter restarts at 1 under a fresh random number, keeping ids distinct as long as
		// the new draw differs from the old one.
		if (idNumber == Long.MAX_VALUE)
		{
			randomNumber = (new Random(System.currentTimeMillis())).nextLong();
			idNumber = 1;
		}
			
		return new String("ID:" + tag + "-" +  
                randomNumber + "-" + inetAddr + "-" + idNumber);
	}

	/**
	 * used to generate unique id's for the email 
	 * 
	 *@return String
	 */
	public synchronized static String getEmailId(String aTag, Long anQueueId, 
		Long anEventTypeId, Long anEventKeyId)
	{
		// Shares the counter with getId, so both kinds of id draw from one running sequence.
		idNumber++;
		if (idNumber == Long.MAX_VALUE)
		{
			randomNumber = (new Random(System.currentTimeMillis())).nextLong();
			idNumber = 1;
		}
			
		// The parts are joined with "-", so different queue, event or counter values stay apart.
		return new String("[" + aTag + ":" + anQueueId + "]" +
			anEventTypeId + "-" + anEventKeyId + "-" +
                randomNumber + "-" + idNumber);
			
	}	
	
	public int getDefError()
	{
		return DEF_ERROR_CODE;
	}	
}
