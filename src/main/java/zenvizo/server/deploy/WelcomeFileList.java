/*
 * Holds the welcome file names of a web module as an array, stored and returned by reference.
 */
package zenvizo.server.deploy;

import java.io.Serializable;

/**
 * Element in the WebApp class.
 */
public class WelcomeFileList implements Serializable {
  static final long serialVersionUID=4141350071963330009L;
  String[] welcomeFile;
  
  public void setWelcomeFile( String[] s ) {
    welcomeFile = s;
  }
  public String[] getWelcomeFile() {
    return welcomeFile;
  }
}
