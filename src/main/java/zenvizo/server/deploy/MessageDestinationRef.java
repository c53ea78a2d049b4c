/*
 * Describes a reference to a message destination: its name, type, link and usage.
 */
package zenvizo.server.deploy;

public class MessageDestinationRef extends Description {
	static final long serialVersionUID = -3544644771924046604L;
	
	String messageDestinationRefName;
	String messageDestinationType;
	String messageDestinationLink;
	String messageDestinationUsage;

	/**
	 * Each setter stores a fresh copy of the string and swallows the NullPointerException from a
	 * null argument, so null never replaces a value already set.
	 */
	public void setMessageDestinationRefName(String value) {try {messageDestinationRefName=new String(value);} catch(NullPointerException nx) {}}
	public String getMessageDestinationRefName() {return messageDestinationRefName;}
	public void setMessageDestinationType(String value) {try {messageDestinationType=new String(value);} catch(NullPointerException nx) {}}
	public String getMessageDestinationType() {return messageDestinationType;}
	public void setMessageDestinationLink(String value) {try {messageDestinationLink=new String(value);} catch(NullPointerException nx) {}}
	public String getMessageDestinationLink() {return messageDestinationLink;}
	public void setMessageDestinationUsage(String value) {try {messageDestinationUsage=new String(value);} catch(NullPointerException nx) {}}
	public String getMessageDestinationUsage() {return messageDestinationUsage;}
	/**
	 * Copies the description and the four strings through the setters; a null source field leaves
	 * the new object's field null.
	 */
	public Object clone() {
		MessageDestinationRef md=new MessageDestinationRef();
		md.setDescription(getDescription());
		md.setMessageDestinationRefName(getMessageDestinationRefName());
		md.setMessageDestinationType(getMessageDestinationType());
		md.setMessageDestinationLink(getMessageDestinationLink());
		md.setMessageDestinationUsage(getMessageDestinationUsage());
		return md;
	}
}
