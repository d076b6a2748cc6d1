package com.cyvetix.pdfsplitter;

/**
 * Plain holder with no checks: enabled starts false and the four strings stay null until they are
 * set.
 */
public class SessionInfo {
  private boolean enabled;
  private String name;
  private String description;
  private String location;
  private String reference;

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getName() {    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getReference() {
    return reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }
}
