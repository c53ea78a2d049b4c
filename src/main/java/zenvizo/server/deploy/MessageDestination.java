/*
 * Describes a message destination by name, display name and icon; the string setters store copies
 * and skip null.
 */
package zenvizo.server.deploy;

public class MessageDestination extends Description {
	static final long serialVersionUID = 3361394835028949781L;
	
	String displayName;
	Icon icon;
	String messageDestinationName;
	public void setDisplayName(String value) {try {displayName=new String(value);} catch(NullPointerException nx) {}}
	public String getDisplayName() {return displayName;}
	public void setIcon(Icon value) {icon=value;}
	public Icon getIcon() {return icon;}
	public void setMessageDestinationName(String value) {try {messageDestinationName=new String(value);} catch(NullPointerException nx) {}}
	public String getMessageDestinationName() {return messageDestinationName;}
	/**
	 * The icon is cloned when present, so the copy shares no Icon with this one, while null
	 * strings stay null.
	 */
	public Object clone() {
		MessageDestination md=new MessageDestination();
		md.setDescription(getDescription());
		md.setDisplayName(getDisplayName());
		if(getIcon()!=null)
			md.setIcon((Icon)getIcon().clone());
		md.setMessageDestinationName(getMessageDestinationName());
		return md;
	}
}
