/*
 * Mails each log event that passes the filters through JavaMail. The session is built lazily from
 * the SMTP host and port, and a send failure discards it so the next event rebuilds it. Subject
 * and optional text have "<name>" tags replaced by event values, and the body is the event text
 * with stack frames trimmed by logLevel. A null record is the stop signal.
 */
package zenvizo.server.log;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import zenvizo.util.StringUtility;

public class MailLog extends AbstractLog {

	Session session;
	String smtpHost,from,to,subject,text,nl;
	int smtpPort;
	int logLevel=0;
	boolean debug;
	
	{
		nl=System.getProperty("line.separator");
	}

	/**
	 * Synchronized so one event is mailed at a time over the shared session.
	 */
	public synchronized void logMessage(LogMessageEvent lme) {
		LogEvent record=lme.getRecord();
		if( record == null ) {
			stop();
			if(debug) System.err.println("MailLog: received null record - stopped");
			return;
		}
		if( !checkFilters(record) ) {
			if(debug) System.err.println("MailLog: filter false...");
			return;
		}
		// The session is made on first use and again after a send failure; if it still cannot be
		// made, the event is dropped.
		if( session == null ) {
			setMailSession();
			if(debug) System.err.println("MailLog: session=" + session);
			if( session==null ) return;
		}
		if(debug) System.err.println("MailLog: event=" + record);
		try {
			MimeMessage msg=new MimeMessage(session);
			if( from != null )
				msg.setFrom(InternetAddress.parse(from)[0]);
			else
				msg.setFrom();
			// Parsed non-strictly, so to may name several addresses.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to, false));
			msg.setSubject(replaceTag(subject,record));
			LineNumberReader lnr=new LineNumberReader(new StringReader(record.toString(laconic,traceErrors)));
			StringBuffer sb=new StringBuffer();
			boolean first=true;
			boolean alien=false;
			int nbRec=0;
			// Stack frame lines after the first line are trimmed by logLevel. 0 drops them all and
			// 2 keeps them all. 1 drops JDK frames and keeps zenvizo frames until a foreign frame
			// was seen or more than 3 frames were kept.
			for(String s;(s=lnr.readLine())!=null;) {
				boolean doLog=true;
				String mess=s.trim();
				if( !first && mess.startsWith("at ") ) {
					if(logLevel == 0 ) {
						doLog=false;
					} else if(logLevel == 1 ) {
						if( mess.startsWith("at java") || mess.startsWith("at sun.") ) {
							doLog=false;
						} else if( mess.startsWith("at zenvizo") ) {
							// nbRec counts kept "at " lines, so at level 1 a zenvizo frame after
							// four kept frames is dropped.
							if( alien || nbRec > 3 ) doLog=false;
						} else {
							alien=true;
						}
					} else if(logLevel == 2 ) {
						doLog=true;
					}
				}
				if( doLog ) {
					sb.append(s).append(nl);
					if( mess.startsWith("at ") ) nbRec++;
				}
				first=false;
			}
			// With text set, the mail has two parts, the text with its tags filled in and then the
			// event; otherwise the event alone is the body.
			if( text != null ) {
				String message=StringUtility.escape(text);
				message=replaceTag(message,record);
				Multipart mp=new MimeMultipart();
				MimeBodyPart mbp=new MimeBodyPart();
				mbp.setText(message,"ISO-8859-1");
				mp.addBodyPart(mbp);
				mbp=new MimeBodyPart();
				mbp.setText(sb.toString(),"ISO-8859-1");
				mp.addBodyPart(mbp);
				msg.setContent(mp);
			} else {
				msg.setText(sb.toString(),"ISO-8859-1");
			}
			msg.setSentDate(new Date());
			Transport.send(msg);
		} catch( MessagingException e ) {
			e.printStackTrace();
			// Dropping the session makes the next event build a new one, and isStopped() reports
			// true meanwhile.
			session=null;
		} catch( Throwable t ) {
			t.printStackTrace();
		}
	}

	/**
	 * Replaces each "<name>" with record.getValue(name), e.g. "Error in <name>" with value "db"
	 * gives "Error in db"; file separators in values become '/'. Unknown tags stay, and scanning
	 * resumes after the inserted value so it is never rescanned.
	 */
	private String replaceTag(String src, LogEvent record) {
		int a=0;
		int b=0;
		while( (a=src.indexOf("<",a)) >= 0 ) {
			if( (b=src.indexOf(">",a+1)) >= 0 ) {
				String s=src.substring(a+1,b);
				String p=record.getValue(s);
				if( p!=null ) {
					p=p.replace(File.separatorChar,'/');
					src=src.substring(0,a) + p + src.substring(b+1);
					b=a+p.length();
				}
				a=b;
			} else {
				break;
			}
		}
		return src;
	}

	public synchronized void start() {
	}

	/**
	 * Without a host the session uses JavaMail defaults; a port of 0 leaves the port unset.
	 */
	private void setMailSession() {
		try{
			Properties props=new Properties();
			if( smtpHost != null ) {
				props.put("mail.smtp.host", smtpHost);
				if( smtpPort != 0 ) props.put("mail.smtp.port", "" + smtpPort);
			}
			session = Session.getInstance(props,null);
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	public synchronized void stop() {
	}

	/**
	 * True before the first session is made and after a send failure.
	 */
	public synchronized boolean isStopped() {
		return session==null;
	}

	public String toString() {
		return "mail";
	}
	
	public void setLogLevel(int i) { logLevel=i; }
	public int getLogLevel() { return logLevel; }
	public void setSmtpHost(String s) { smtpHost=s; }
	public String getSmtpHost() { return smtpHost; }
	public void setSmtpPort(int p) { smtpPort=p; }
	public int getSmtpPort() { return smtpPort; }
	public void setFrom(String s) { from=s; }
	public String getFrom() { return from; }
	public void setTo(String s) { to=s; }
	public String getTo() { return to; }
	public void setSubject(String s) { subject=s; }
	public String getSubject() { return subject; }
	public void setText(String s) { text=s; }
	public String getText() { return text; }
	public boolean isDebug() { return debug; }
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
