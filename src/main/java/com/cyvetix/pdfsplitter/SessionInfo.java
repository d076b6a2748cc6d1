package com.cyvetix.pdfsplitter;

/**
 * Plain holder with no checks: header starts false and the four strings stay null until they are
 * set.
 */
public class SessionInfo {
  private boolean header;
  private String directory;
  private String fileName;
  private String date;
  private String size;

  public boolean isHeader() {
    return header;
  }

  public void setHeader(boolean header) {
    this.header = header;
  }

  public String getDirectory() {
    return directory;
  }

  public void setDirectory(String directory) {
    this.directory = directory;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getDate() {
    return date;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public String getSize() {
    return size;
  }

  public void setSize(String size) {
    this.size = size;
  }
}
