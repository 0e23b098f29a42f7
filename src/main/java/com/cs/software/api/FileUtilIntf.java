/*
 * Declares the operations on one current file, which the bucket and file name setters select; most
 * reading, saving and deleting methods take no file name, so they act on whichever file is
 * current.
 */
package com.cs.software.api;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;

/**
 * A file service: a local or cloud file named by bucket and file name, read, written through a
 * temporary stream, saved, copied and deleted.
 */
public interface FileUtilIntf
  {
    public Object getRegion();

    public String getCredentialsProfile();

    public String getBucketName();

    /**
     * Unlike setFileName, this setter may throw, so choosing a bucket can fail and callers must
     * handle it.
     */
    public void setBucketName(String aBucketName) throws Exception;

    public String getFileName();

    public void setFileName(String aFileName);

    public void saveFile(File aFile) throws Exception;

    public String getTempFilePath();

    public void initFileStream(String aTmpFileName, String anExtension, boolean aDeleteOnExit) throws Exception;

    public void writeFileStream(String aData) throws Exception;

    public void closeFileStream() throws Exception;

    public byte[] getFileBytes() throws Exception;

    public InputStream getInputStream() throws Exception;

    public BufferedReader getBufferedReader() throws Exception;

    public String getURI() throws Exception;

    public BufferedImage getBufferedImage() throws Exception;

    public long getFileSize();

    public void saveFileLocal(String aNewPath) throws Exception;

    /**
     * The target is named by its own bucket and file name, so the current file's settings stay as
     * they were.
     */
    public void copyFile(String aToBucketName, String aToFileName) throws Exception;

    public void deleteFile() throws Exception;

    /**
     * Declares no exception, unlike most operations here.
     */
    public void createDirectory(String aDirectoryName);

    public String getFileExt();

    public void shutdown();
  }
