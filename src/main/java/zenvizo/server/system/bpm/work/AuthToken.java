/*
 * Issues and reads login tokens that carry a user name, a password and an issue time, encrypted
 * with AES-GCM under a random key made when the class loads. getToken encrypts the tab-separated
 * fields with a fresh 12-byte IV and returns the IV plus ciphertext as hex. The constructor
 * reverses this through decrypt and then parses the fields. Because the key lives only in this
 * JVM, tokens issued before a restart no longer decrypt.
 */
package zenvizo.server.system.bpm.work;

import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zenvizo.convert.BinaryHex;

public class AuthToken {

   private static final SecureRandom random = new SecureRandom();

   private static final int IV_LENGTH = 12;

   /**
    * Holds 16 random bytes in the form BinaryHex.convert gives; fromHex decodes them again on
    * every encrypt and decrypt.
    */
   static String key = newKey();

   /**
    * One hour in milliseconds.
    */
   static final long EXPIRE_TO = 60 * 60 * 1000L;

   long expired;
   String user;
   String password;
   String token;

   public AuthToken(String tok) throws SecurityException {
      token = decrypt(tok);
      if(token.startsWith("JB3\t") == false)
            throw new SecurityException("Bad token!");
      // Splits on any whitespace, not only tabs, so the fields line up only when user and password
      // contain none; the first token is the JB3 marker.
      StringTokenizer st = new StringTokenizer(token);
      st.nextToken();
      user = st.nextToken();
      password = st.nextToken();
      long time = Long.parseLong(st.nextToken());
      // Holds how far past the hour the token is: a token issued 61 minutes ago stores 60000 ms,
      // and one issued within the hour leaves 0.
      if(System.currentTimeMillis() - time > EXPIRE_TO)
            expired = System.currentTimeMillis() - time - EXPIRE_TO;
   }

   public void checkExpired() throws CertificateExpiredException {
      if(expired != 0L) {
         if(expired > 0L)
               throw new CertificateExpiredException(user);
      }
   }

   public static String getToken(String usr, String pass) {
      StringBuffer sb = new StringBuffer("JB3\t");
      sb.append(usr).append('\t').append(pass).append('\t');
      sb.append(Long.toString(System.currentTimeMillis()));
      try {
         byte[] iv = new byte[IV_LENGTH];
         random.nextBytes(iv);
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // GCM with a 128-bit tag authenticates the payload, so a changed token fails at doFinal
         // in decrypt.
         cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fromHex(key), "AES"), new GCMParameterSpec(128, iv));
         byte[] enc = cipher.doFinal(sb.toString().getBytes("UTF-8"));
         byte[] out = new byte[iv.length + enc.length];
         System.arraycopy(iv, 0, out, 0, iv.length);
         System.arraycopy(enc, 0, out, iv.length, enc.length);
         return (String) BinaryHex.convert(out);
      } catch(Exception e) {
         throw new SecurityException(e.toString(), e);
      }
   }

   private static String decrypt(String tok) throws SecurityException {
      try {
         byte[] data = fromHex(tok);
         if(data.length <= IV_LENGTH)
               throw new SecurityException("Bad token!");
         Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
         // The first 12 bytes are the IV and the rest is ciphertext plus tag; any failure,
         // including bad hex, is reported only as Bad token!
         cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHex(key), "AES"), new GCMParameterSpec(128, data, 0, IV_LENGTH));
         return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), "UTF-8");
      } catch(Exception e) {
         throw new SecurityException("Bad token!");
      }
   }

   private static byte[] fromHex(String hex) {
      if(hex.length() % 2 != 0)
            throw new IllegalArgumentException("Bad hex length");
      byte[] out = new byte[hex.length() / 2];
      for(int i=0; i<out.length; i++) {
         int hi = Character.digit(hex.charAt(2 * i), 16);
         int lo = Character.digit(hex.charAt(2 * i + 1), 16);
         if(hi < 0 || lo < 0)
               throw new IllegalArgumentException("Bad hex digit");
         // Each pair of digits makes one byte, high digit first: "0a" gives 0 and 10, so 0x0A;
         // upper or lower case is accepted.
         out[i] = (byte) ((hi << 4) | lo);
      }
      return out;
   }

   public String getUser() {
      return user;
   }

   public String getPassword() {
      return password;
   }

   public String getToken() {
      return token;
   }

   private static String newKey() {
      byte[] bkey = new byte[16];
      random.nextBytes(bkey);
      return (String) BinaryHex.convert(bkey);
   }

   public static void main(String[] args) throws Exception {
      String tok = getToken("sampleuser", "samplepass");
      System.err.println("TOK:" + tok);
      AuthToken at = new AuthToken(tok);
      System.err.println("USR:" + at.getUser() + " PASS:" + at.getPassword());
      tok = getToken("otheruser", "otherpass");
      System.err.println("TOK:" + tok);
      at = new AuthToken(tok);
      System.err.println("USR:" + at.getUser() + " PASS:" + at.getPassword());
   }

}
