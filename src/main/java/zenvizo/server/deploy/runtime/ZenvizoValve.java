/*
 * Tomcat valve that logs each request after the rest of the pipeline has handled it. It sends a
 * sorted map of request and response details to the "manager" target's logTomcat operation through
 * BootStrap.zenvizoAccess. Media and script files, console paths and listed remote addresses are
 * skipped unless the matching flags allow them. After the first failed log call, gotError stops
 * all further logging from this valve, while requests keep being processed.
 */
package zenvizo.server.deploy.runtime;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.servlet.ServletException;

import zenvizo.server.BootStrap;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

/**
 * Enable system log of tomcat access
 */

public class ZenvizoValve extends  ValveBase {

boolean gotError;
boolean logImages, logConsole;
String ignoreAddress;
volatile HashMap ignoreAddr;

/**
 * Perform the recording function of this valve.
 *
 * @param request The Request to be processed
 * @param response The Response to be processed 
 *
 * @exception ServletException if a servlet error occurs
 * @exception IOException if an input/output error occurs
 */
public void invoke(Request request, Response response)
    throws IOException, ServletException {

  // Pass the request on to the next valve
  getNext().invoke(request, response);
  // Once a log call has failed, requests still pass through, but nothing more is logged.
  if(gotError)
    return;
  // Lower-cased so that the suffix and prefix tests ignore case; the lower-cased form is also what
  // gets logged.
  String uri = request.getRequestURI().toLowerCase();
  if(!logImages && 
  (uri.endsWith(".jpg") ||
   uri.endsWith(".jpeg")||
   uri.endsWith(".mpeg")||
   uri.endsWith(".mpg") ||
   uri.endsWith(".mp3") ||
   uri.endsWith(".png") ||
   uri.endsWith(".gif") ||
   uri.endsWith(".pdf") ||
   uri.endsWith(".ico") ||
   uri.endsWith(".js" ) ||
   uri.endsWith(".css" )
  )) {
    return;
  }
  if(!logConsole &&
  (uri.startsWith("/console/") ||
   uri.startsWith("/zenvizo/") ||
   uri.startsWith("/soht")
  )) {
    return;
  }
  if(ignoreAddress != null) {
    HashMap addrs = ignoreAddr;
    if(addrs == null) {
      addrs = new HashMap();
      StringTokenizer st = new StringTokenizer(ignoreAddress, ",");
      while(st.hasMoreTokens()) {
        addrs.put(st.nextToken(), "");
      }
      ignoreAddr = addrs;
    }
    if(addrs.get(request.getRemoteAddr()) != null)
      return;
  }
  // TreeMap keeps the keys sorted; entries such as queryString or remoteUser may hold null.
  TreeMap map = new TreeMap();
  map.put("contextPath", request.getContextPath()); 
  map.put("queryString", request.getQueryString());  
  map.put("remoteAddr", request.getRemoteAddr());   
  map.put("remoteUser", request.getRemoteUser());  
  if(request.isSecure())
    map.put("secure", "true");  
  if(request.getAuthType() != null)
    map.put("auth", request.getAuthType());  // null if none
  map.put("uri", uri);
  // Status, error flag and content type are sent as strings; a missing content type becomes
  // "null".
  map.put("status", ""+response.getStatus()); 
  map.put("isError", ""+response.isError());
  map.put("contentType", ""+response.getContentType());
  Object[] args = new Object[1];
  args[0] = map;
  try {
    // Any Throwable from the call, including errors, is printed and disables further logging.
    BootStrap.zenvizoAccess.execute("manager", "logTomcat(java.util.Map)", args);
  }
  catch(Throwable t) {
    t.printStackTrace();
    gotError = true;
  }
}
public void setLogImages(boolean b) { logImages = b; }
public boolean getLogImages() { return logImages; }

public void setLogConsole(boolean b) { logConsole = b; }
public boolean getLogConsole() { return logConsole; }

public void setIgnoreAddress(String s) { ignoreAddress = s; }
public String getIgnoreAddress() { return ignoreAddress; }
}
