/*
 * Authenticates the caller of the current execution context against a remote authentication server
 * over UDP, following the JAAS LoginModule life cycle. login reads the server URL from the
 * "server" option, which must use the aap scheme and a positive port, sends one request built by
 * encode from the context's user name, password, service, OS id and client address, and waits up
 * to ten seconds for one reply. decode parses the fixed-layout hex reply: it either returns an
 * exception for a refused login or writes uid, user parameters, priorities, hosts and mode flags
 * back into the context. commit then puts a User principal and password credential on the subject,
 * and logout removes them.
 */
package zenvizo.server.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.rmi.NoSuchObjectException;
import java.security.AccessControlException;
import java.util.Map;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import zenvizo.server.ExecutionContext;
import zenvizo.server.Manager;
import zenvizo.server.deploy.Bean;
import zenvizo.server.deploy.ServerObject;
import zenvizo.server.deploy.Service;
import zenvizo.server.deploy.runtime.RtServerObject;
import zenvizo.server.deploy.runtime.User;
import zenvizo.server.log.ServerTrace;
import zenvizo.transaction.TxContext;
import zenvizo.util.URLParser;

public class AplkModule implements LoginModule {

  /**
   * Reply status bits; decode tests them in the order no-user, bad-password, no-service,
   * no-permission, so the first matching bit decides which exception is returned.
   */
  static final int API_ENOUSER = 1;
  static final int API_ENOSRV = 2;
  static final int API_ENOPERM = 4;
  static final int API_EBADPASS = 8;
  static final int API_EDAEMON = 8;
  /**
   * Service type codes accepted in the reply; any other value makes decode return an
   * IllegalArgumentException.
   */
  static final int JAVA = 0;
  static final int EJB = 1;

  /**
   * Two-byte request type that encode writes at the start of every datagram.
   */
  static final byte[] AUTH_USRSRV = {0x30,0x34};

  Subject subject;
  CallbackHandler callbackHandler;
  Map sharedState;
  Map options;

  ExecutionContext context;
  /**
   * Set true only by a login whose reply carried no error; commit does nothing while it is false.
   */
  boolean ok = false;
  boolean debug = false;
  PasswordCredential pwdCred;
  User user;

  ServerTrace serverTrace;
  String nl = System.getProperty("line.separator");

  /**
   * Credentials are read from the execution context taken from TxContext rather than through
   * callbacks, and the User principal gets the context's user name here, so the context must carry
   * that name before initialize.
   */
  public void initialize(Subject newSubject,
                         CallbackHandler newCallbackHandler,
                         Map newSharedState,
                         Map newOptions) {
    subject = newSubject;
    callbackHandler = newCallbackHandler;
    sharedState = newSharedState;
    options = newOptions;

    context = (ExecutionContext) TxContext.getContext();
    serverTrace = Manager.getInstance().getServerTrace();

    user = new User();
    user.setName(context.getUserName());
  }

  public boolean login() throws LoginException {

    // Reset first so a module reused for a second login cannot commit on the previous result.
    ok = false;
    String server = (String) options.get("server");
    debug = "true".equalsIgnoreCase( (String) options.get("debug"));

    // The buffer exists only when security tracing is on; null means tracing is off, and every
    // later trace step is then skipped.
    StringBuffer trace = null;
    if (serverTrace.isEnabled(ServerTrace.TRACE_SECURITY)) {
      trace = new StringBuffer("\t<user>");
      trace.append(user.getName()).append("</user>").append(nl);
      trace.append("\t<module>apilink</module>").append(nl);
      trace.append("\t<auth-server>").append(server).
        append("</auth-server>").append(nl);
    }

    try {
      URLParser url = new URLParser(server);
      if (!url.getProtocol().equals("aap")) {
        throw new LoginException("Unsupported protocol:" + url.getProtocol());
      }
      InetAddress addr = InetAddress.getByName(url.getHost());
      int port = url.getPort();
      // A port of zero or below is rejected before any socket is opened.
      if (port <= 0) {
        throw new LoginException("Missing inet port.");
      }

      byte[] data = encode(context);
      DatagramPacket dgram = new DatagramPacket(data, data.length, addr, port);
      // A new socket per login; the finally block closes it whether send or receive fails.
      DatagramSocket sock = new DatagramSocket();
      try {
        // only a reply of the auth server is received
        sock.connect(addr, port);
        sock.send(dgram);
        // The timeout is set before receive, so a silent server makes receive throw
        // SocketTimeoutException after 10000 ms, which the IOException handler turns into a
        // LoginException.
        sock.setSoTimeout(10000);
        // The reply goes into a new 4096-byte buffer; decode parses from offset 0 and reads only
        // as far as the reply's own length fields lead it.
        data = new byte[4096];
        dgram = new DatagramPacket(data, data.length);
        sock.receive(dgram);
      }
      finally {
        sock.close();
      }

      // A refused login is not thrown: the error is stored on the context and login returns true
      // with ok still false, so commit returns false and the reason is found through the context.
      Exception error = decode( dgram.getData(),
                               context);
      if (error != null) {
        if (trace != null) {
          trace.append("\t<error>").append(error.toString()).append("</error>").
            append(nl);
          serverTrace.trace("security-login", trace.toString());
        }
        context.setAuthorizationError(error);
        return true;
      }
    }
    catch (IOException iox) {
      if (trace != null) {
        trace.append("\t<error>").append(iox.toString()).append("</error>").
          append(nl);
        serverTrace.trace("security-login", trace.toString());
      }
      // Network failures, including an unknown host, are rethrown as LoginException carrying the
      // original exception's text.
      throw new LoginException(iox.toString());
    }

    String cls = null;
    // Execution permission is granted only on this path, after a reply without error bits.
    context.setPermission(1);

    if (trace != null) {
      serverTrace.trace("security-login", trace.toString());
    }

    ok = true;
    return ok;
  }

  public boolean commit() throws LoginException {
    if (!ok) {
      return false;
    }
    // The principal is added before its fields are filled from what decode stored in the context;
    // the subject holds this same object, so the later setters still reach it.
    this.subject.getPrincipals().add(this.user);

    user.setParameters(context.getUserParameters());
    user.setPriority(context.getUserPriority());
    user.setUid(context.getUid());

    // The first user parameter is taken as the locale; when the context has no parameters, the
    // NullPointerException is swallowed and the locale stays unset.
    try {
      String[] up = context.getUserParameters();
      user.setLocale(up[0]);
    }
    catch (NullPointerException npx) {}

    context.setCallerPrincipal(user);

    // Kept in pwdCred so logout can remove exactly this object.
    pwdCred = new PasswordCredential(context.getUserName(),
                                     context.getPassword().toCharArray());
    this.subject.getPrivateCredentials().add(pwdCred);

    return true;
  }

  /**
   * Only records a FailedLoginException on the context; principals and credentials already added
   * are not removed here.
   */
  public boolean abort() throws LoginException {
    context.setAuthorizationError(new FailedLoginException("aborted"));
    return true;
  }

  /**
   * Reverses commit by clearing the caller principal and removing the same User and
   * PasswordCredential objects that commit added.
   */
  public boolean logout() throws LoginException {
    context.setCallerPrincipal(null);
    subject.getPrincipals().remove(user);
    subject.getPrivateCredentials().remove(pwdCred);
    return true;
  }

  private byte []encode(ExecutionContext context) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    out.write(AUTH_USRSRV, 0, 2); // req type
    String sv;

    encodeString(context.getUserName(), out);

    encodeLong(0L, out);

    encodeString(context.getPassword(), out);
    encodeString(context.getQualifiedService(), out);

    encodeLong(0L, out);

    encodeLong(context.getOsId(), out);

    byte val[];
    try {
      val = context.getClientAddress().getAddress();
    }
    catch (NullPointerException nex) {
      val = new byte[4];
      val[3] = (byte) 0;
      val[2] = (byte) 0;
      val[1] = (byte) 0;
      val[0] = (byte) 0;
    }
    for (int i = 0; i < 4; i++) {
      sv = Integer.toString( val[i] & 0xff, 16);
      if (sv.length() == 1) {
        out.write(0x30); // leading zero
      }
      byte len[] = sv.getBytes();
      out.write(len, 0, len.length);
    }
    return out.toByteArray();
  }

  /**
   * Writes the string's bytes in the platform default charset, prefixed by their count in hex
   * padded to two digits; for "bob" the output is 03bob.
   */
  private void encodeString(String value, ByteArrayOutputStream out) {
    byte val[] = value.getBytes();

    String slen = Integer.toString(val.length, 16);
    if (slen.length() == 1) {
      out.write(0x30); // leading zero of the length
    }
    byte len[] = slen.getBytes();
    out.write(len, 0, len.length);
    out.write(val, 0, val.length);
  }

  /**
   * Writes the value in lower-case hex, left-padded with zeros to eight characters, so 255 becomes
   * 000000ff.
   */
  private void encodeLong(long val, ByteArrayOutputStream out) {
    String hex = Long.toString(val, 16);
    for (int i = hex.length(); i < 8; i++) {
      out.write(0x30); // fill
    }
    byte bval[] = hex.getBytes();
    out.write(bval, 0, bval.length);
  }

  /**
   * Reply layout, with every number as ASCII hex: type (2), status bits (2), uid (8), two skipped
   * length-prefixed fields, ten length-prefixed user parameters, user priority (4), sid (8), one
   * skipped field, service host, remote service, service type (2), ordered flag (2), application
   * field, one mode byte, one feature byte, two spare bytes, service priority (4), and extra auth
   * data with a four-digit length. Returns null on success or the exception that describes a
   * refusal; a non-hex field makes Integer.parseInt throw NumberFormatException out of decode.
   */
  private Exception decode(byte[] data,
                            ExecutionContext ctx) {
    int offset = 0;

    int type = Integer.parseInt(new String(data, offset, 2), 16);
    offset += 2;

    int ret = Integer.parseInt(new String(data, offset, 2), 16);
    offset += 2;

    // Example: status 0c has bits 8 and 4 set, so the bad-password check wins over no-permission;
    // status 00 passes every check.
    if ( (ret & API_ENOUSER) == API_ENOUSER) {
      return new FailedLoginException("User does not exist.");
    }
    else if ( (ret & API_EBADPASS) == API_EBADPASS) {
      return new FailedLoginException("Incorrect password.");
    }
    else if ( (ret & API_ENOSRV) == API_ENOSRV) {
      return new NoSuchObjectException(ctx.getService());
    }
    else if ( (ret & API_ENOPERM) == API_ENOPERM) {
      return new AccessControlException(ctx.getService());
    }

    ctx.setUid(Integer.parseInt(new String(data, offset, 8), 16));
    offset += 8;

    // Each skip moves past a two-digit length and the bytes it counts without reading them.
    offset += 2 + Integer.parseInt(new String(data, offset, 2), 16);
    offset += 2 + Integer.parseInt(new String(data, offset, 2), 16);

    // Parameters already on the context are kept, and a reply value only fills a slot that is
    // still null; the array is stored back only when at least one reply parameter was non-empty.
    String up[] = ctx.getUserParameters();
    if (up==null) { up = new String[10]; }

    boolean haveUp = false;
    for (int i = 0; i < 10; i++) {
      int len = Integer.parseInt(new String(data, offset, 2), 16);
      offset += 2;
      if (up[i] == null && len > 0) {
        up[i] = new String(data, offset, len);
      }
      offset += len;
      if (len > 0) { haveUp=true; }
    }
    if (haveUp) { ctx.setUserParameters(up); }

    ctx.setUserPriority(Integer.parseInt(new String(data, offset, 4), 16));
    offset += 4;

    ctx.setSid(Integer.parseInt(new String(data, offset, 8), 16));
    offset += 8;

    offset += 2 + Integer.parseInt(new String(data, offset, 2), 16);

    int len = Integer.parseInt(new String(data, offset, 2), 16);
    offset += 2;
    if (len != 0) {
      ctx.setServiceHost(new String(data, offset, len));
      offset += len;
    }

    len = Integer.parseInt(new String(data, offset, 2), 16);
    offset += 2;
    if (len != 0) {
      ctx.setRemoteService(new String(data, offset, len));
      offset += len;
    }

    // The type read at the very start of the reply is not used; this one decides whether the reply
    // is accepted.
    type = Integer.parseInt(new String(data, offset, 2), 16);
    if (type != JAVA && type != EJB) {
      return new IllegalArgumentException("Not java:"+ctx.getService());
    }
    offset += 2;

    if (Integer.parseInt(new String(data, offset, 2), 16) !=0) {
      ctx.setOrdered(true);
    }
    offset += 2;

    // For JAVA services with a non-empty application field, the context's server object must be a
    // Service or a Bean; the casts only test the type, and the application bytes themselves are
    // skipped.
    len = Integer.parseInt(new String(data, offset, 2), 16);
    offset += 2;
    if (len > 0) {
      RtServerObject rtso = ctx.getRtServerObject();
      ServerObject appli = null;
      if (type == JAVA) {
        rtso = ctx.getRtServerObject();
        appli = rtso.getServerObject();
        try {
          Service ap = (Service) appli;
        }
        catch (ClassCastException ccx) {
          try {
            Bean bean = (Bean) appli;
          }
          catch (ClassCastException ccx2) {
            return new IllegalArgumentException("Bad application deffinition:"+ctx.getService());
          }
        }
      }
      ctx.setRtServerObject(rtso);
      offset += len;
    }

    // The mode byte sets secured, spooled or both; any other value leaves both flags unchanged.
    switch (data[offset]) {
      case (byte) 83: { // S
        ctx.setSecured(true);
      }
      break;
      case (byte) 79: { // O
        ctx.setSpooled(true);
      }
      break;
      case (byte) 66: { // B
        ctx.setSpooled(true);
        ctx.setSecured(true);
      }
      default: {
        // N
      }
    }
    offset++; // mode S/O/B/N
    offset++; // feature
    offset += 2; // spare

    ctx.setServicePriority(Integer.parseInt(new String(data, offset, 4), 16));
    offset += 4;

    // This length has four hex digits, unlike the two-digit lengths above, so the extra auth data
    // can exceed 255 bytes.
    len = Integer.parseInt(new String(data, offset, 4), 16);
    offset += 4;
    if (len > 0) {
      ctx.setExtraAuthData(new String(data, offset, len));
    }
    return null;
  }
}
