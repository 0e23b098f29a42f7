/*
 * Keeps a static registry from cloud tag to a map of service name to class name, plus the tag
 * currently active, shared by every instance. The constructor defaults the active tag to OS and
 * seeds the OS file service. setCloudFileService replaces a tag's whole map with one holding only
 * the file service. getCloudService looks up a class name and builds a new object through
 * ClassCache on each call, returning null when no class is registered or construction fails.
 */
package com.cs.software.engine.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CloudFactory
{
    private static final int DEF_ERROR_CODE = -2838;
    public static final String CLOUD_SERVICE_FILE = "FileService";
    private static CloudFactory cloudFactory = null;
    public enum CloudTag {OS, AWS, GOOGLE, AZURE};
    /**
     * Public and static; it starts null until a CloudFactory is constructed or setActiveCloud is
     * called.
     */
    public static CloudTag activeCloud = null;
    private ClassCache classCache;
    public static Map<CloudTag, Map<String, String>> cloudServices;
    static
    {
    	cloudServices = new ConcurrentHashMap<>();
    }

    public CloudFactory()
    {
    	if (activeCloud == null)  { activeCloud = CloudTag.OS; }
        if (!cloudServices.containsKey(CloudTag.OS))
        {
            Map<String, String> osMap = new ConcurrentHashMap<>();
            osMap.put(CLOUD_SERVICE_FILE, "com.cs.software.engine.util.FileUtil");
            cloudServices.put(CloudTag.OS, osMap);
        }
    }
    
    /**
     * Keys are tag names, matched by getCloudTag, which falls back to OS, so an unrecognized key
     * such as "IBM" replaces the OS entry. If two keys map to the same tag, whichever the
     * iteration reaches last wins.
     */
    public static void setCloudFileService(Map<String, String> aData)
    {
    	if (aData != null)
    	{
    		Iterator<String> it = aData.keySet().iterator();
    		while (it.hasNext())
    		{
    			String key = it.next();
    			String className = aData.get(key);
    			CloudTag cloudTag = getCloudTag(key);
    			if (cloudTag != null)
    			{
					Map<String, String> serviceMap = new ConcurrentHashMap<>();
					serviceMap.put(CLOUD_SERVICE_FILE, className);
					cloudServices.put(cloudTag, serviceMap);
    			}
    		}
    	}
    }
    
    /**
     * Matching is case-sensitive: "aws" or any unknown text selects OS.
     */
    public static void setActiveCloud(String aCloudTag)
    {
    	if (aCloudTag == null)  { activeCloud = CloudTag.OS; }
    	else if (aCloudTag.equals("OS"))  { activeCloud = CloudTag.OS; }
    	else if (aCloudTag.equals("AWS"))  { activeCloud = CloudTag.AWS; }
    	else if (aCloudTag.equals("GOOGLE"))  { activeCloud = CloudTag.GOOGLE; }
    	else if (aCloudTag.equals("AZURE"))  { activeCloud = CloudTag.AZURE; }
    	else  { activeCloud = CloudTag.OS; }
    }
    
    public static CloudTag getCloudTag(String aCloudTag)
    {
    	if (aCloudTag == null)  { return CloudTag.OS; }
    	else if (aCloudTag.equals("OS"))  { return CloudTag.OS; }
    	else if (aCloudTag.equals("AWS"))  { return CloudTag.AWS; }
    	else if (aCloudTag.equals("GOOGLE"))  { return CloudTag.GOOGLE; }
    	else if (aCloudTag.equals("AZURE"))  { return CloudTag.AZURE; }
    	return CloudTag.OS;
    }

    /**
     * No check is made here; getCloudService(String) reads the map for this tag without a null
     * check, so the tag should have an entry in cloudServices.
     */
    public static void setActiveCloud(CloudTag aCloudTag)
    {
    	activeCloud = aCloudTag;
    }
    
    /**
     * Returns a new object on each call, or null when the service has no class or the class cannot
     * be instantiated.
     */
    public Object getCloudService(CloudTag aCloudTag, String aServiceType)
    {
        Map<String, String> activeCloudMap = cloudServices.get(aCloudTag);
        String className = activeCloudMap.get(aServiceType);
        if (className == null || className.isEmpty()) { return null; }
        if (classCache == null) { classCache = new ClassCache(); }
    	return classCache.generateObject(className);
    }
    
    public Object getCloudService(String aServiceType)
    {
        Map<String, String> activeCloudMap = cloudServices.get(activeCloud);
        String className = activeCloudMap.get(aServiceType);
        if (className == null || className.isEmpty()) { return null; }
        if (classCache == null) { classCache = new ClassCache(); }
    	return classCache.generateObject(className);
    }
    
	public static CloudFactory getInstance()
	{
        synchronized(CloudFactory.class)
        {
            if (cloudFactory == null)
            {
                cloudFactory = new CloudFactory();
            }
            return cloudFactory;
        }
	}
	
	public int getDefError()
	{
	    return DEF_ERROR_CODE;
	}

}
