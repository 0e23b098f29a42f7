package com.cs.software.engine.util;

import com.cs.software.api.FileUtilIntf;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * Handles read and writing of files.
 *
 * This does simple file reading and writing for a file as well
 * as a stream.
 */
public class FileUtil implements FileUtilIntf {
  /**
   * These are only stored and returned here; the copy methods work on local paths and ignore the
   * bucket.
   */
  private Object          region;
  private File            tmpFile;
  private FileWriter      fileWriter;
  private BufferedWriter  writer;
  private String          bucketName;
  private String          credentialsProfile;
  private String          fileName;

  /**
   * Creates this object and sets up initial attributes.
   */
  public FileUtil() {
    try {
      init(null, null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void init(final Object aRegion, final String aCredentialsProfile)
      throws Exception {
    region = aRegion;
    credentialsProfile = aCredentialsProfile;
  }

  @Override
  public Object getRegion() {
    return region;
  }

  @Override
  public String getCredentialsProfile() {
    return credentialsProfile;
  }

  @Override
  public String getBucketName() {
    return bucketName;
  }

  @Override
  public void setBucketName(final String aBucketName) throws Exception {
    this.bucketName = aBucketName;
  }

  @Override
  public String getFileName() {
    return fileName;
  }

  @Override
  public void setFileName(final String aFileName) {
    this.fileName = aFileName;
  }

  /**
   * Saves a system File to the location given by the file name.
   *
   * @param aFile File to be saved.
   * @throws Exception
   */
  @Override
  public void saveFile(final File aFile) throws Exception {
    try (
      // Read the file
      FileInputStream fim = new FileInputStream(aFile);
      // Write the file.
      FileOutputStream fos = new FileOutputStream(new File(fileName))) {
      // Copies in 1 KB chunks; read returns -1 at the end, which ends the loop. Both streams are
      // closed on the way out, also on a failure.
      byte read_buf[] = new byte[1024];
      int read_len = 0;
      while ( (read_len = fim.read(read_buf)) > 0) {
        fos.write(read_buf, 0, read_len);
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(e.getMessage());
      throw new Exception(e);
    }
  }

  /**
   * Gets the temporary file path for internal streams.
   */
  @Override
  public String getTempFilePath() {
    if (tmpFile != null) {
      return tmpFile.getPath();
    }
    return null;
  }

  /**
   * Initializes the temporary file stream to save data to.
   */
  @Override
  public void initFileStream(final String aTmpFileName, final String anExtension, final boolean aDeleteOnExit)
      throws Exception {
    // createTempFile requires a prefix of at least three characters; a null extension gives a
    // ".tmp" suffix.
    tmpFile = File.createTempFile(aTmpFileName, anExtension);
    if (aDeleteOnExit) {
      tmpFile.deleteOnExit();
    }
    fileWriter = new FileWriter(tmpFile);
    writer = new BufferedWriter(fileWriter);
  }

  @Override
  public void writeFileStream(final String aData) throws Exception {
    writer.write(aData);
    // Flushing on every write keeps the temp file current, so a reader sees the data before close.
    writer.flush();
  }

  /**
   * Closes the file internal stream and copies the data to the file name.
   *
   * @throws Exception
   */
  @Override
  public void closeFileStream() throws Exception {
    if (writer != null) {
      writer.flush();
      writer.close();
      writer = null;
    }
    if (fileWriter != null) {
      fileWriter.close();
      fileWriter = null;
    }
    // fileName is swapped to the temp path because copyFile always reads from fileName, then
    // restored to the destination.
    String saveFileName = fileName; // hold name
    // This fails with a NullPointerException if initFileStream was never called.
    if (! (tmpFile.getPath().equals(saveFileName)) ) {
      fileName = tmpFile.getPath();
      copyFile(bucketName, saveFileName);
      fileName= saveFileName;
    }
  }

  /**
   * Gets the data of the library file into a byte array, exactly as it is on disk.
   */
  @Override
  public byte[] getFileBytes() throws Exception {
    try {
      return Files.readAllBytes(new File(fileName).toPath());
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      throw new Exception(e);
    }
  }

  /**
   * Gets the stream to the library file.
   *
   */
  @Override
  public InputStream getInputStream() throws Exception {
    return new FileInputStream(fileName);
  }

  /**
   * Gets the stream to the library file.
   *
   */
  @Override
  public BufferedReader getBufferedReader() throws Exception {
    try {
      return new BufferedReader(new FileReader(fileName));
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      throw new Exception(e);
    }
  }

  /**
   * Returns the Universal Resource Identifier to the Storage File.
   *
   */
  @Override
  public String getURI() throws Exception {
    return fileName;
  }

  /**
   * Returns a image bytes stream to a buffered image;
   *
   * @throws Exception
   */
  @Override
  public BufferedImage getBufferedImage() throws Exception {
    return ImageIO.read(new File(fileName));
  }

  /**
   * Gets the File Size.
   *
   */
  @Override
  public long getFileSize() {
    try {
      File file = new File(fileName);
      return file.length();
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * Saves the file to a local disk.
   *
   */
  @Override
  public void saveFileLocal(final String aNewPath) throws Exception {
    try (FileInputStream fim = new FileInputStream(new File(fileName));
      // Write the file.
      FileOutputStream fos = new FileOutputStream(new File(aNewPath))) {
      byte read_buf[] = new byte[1024];
      int read_len = 0;
      while ( (read_len = fim.read(read_buf)) > 0) {
        fos.write(read_buf, 0, read_len);
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      throw new Exception(e);
    }
  }

  /**
   * Copies the file to another location.
   *
   */
  @Override
  public void copyFile(final String aToBucketName, final String aToFileName) throws Exception {
    try (FileInputStream fim = new FileInputStream(new File(fileName));
      // Write the file.
      FileOutputStream fos = new FileOutputStream(new File(aToFileName))) {
      byte read_buf[] = new byte[1024];
      int read_len = 0;
      while ( (read_len = fim.read(read_buf)) > 0) {
        fos.write(read_buf, 0, read_len);
      }
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      throw new Exception(e);
    }
  }

  /**
   * Deletes the file from the local disk.
   *
   */
  @Override
  public void deleteFile() throws Exception {
    try {
      File file = new File(fileName);
      // A failed delete returns false and is not reported.
      file.delete();
    } catch (Exception e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
      throw new Exception(e);
    }
  }

  /**
   * Creates a directory on the system if it does not exist yet.
   *
   */
  @Override
  public void createDirectory(final String aDirectoryName) {
    File theDir = new File(aDirectoryName);
    if (!theDir.exists()) {
      // mkdir makes only the last directory, so nothing is created when a parent is missing.
      theDir.mkdir();
    }
  }

  /**
   * Returns the file extension from the file name.
   *
   */
  @Override
  public String getFileExt() {
    String strValue = new String();
    int iStart = 0, iEnd = 0;
    if (fileName != null) {
      iStart = fileName.lastIndexOf('.') + 1;
      iEnd = fileName.length();
      strValue = fileName.substring(iStart, iEnd);
      // A dot at index 0, like ".profile", or no dot at all gives "", while a null name gives
      // null.
      if(fileName.lastIndexOf('.') > 0) {  // filename contains atleast 1 char
        return strValue;
      } else {
        return "";
      }
    }
    return null;
  }

	/**
	 * Allow cleanup of cloud components.
	 * 
	 */
	@Override
	public void shutdown() {
	  
	}

}
