package zenvizo.superviser;

/**
 * The alerts and reporters of a business process: event names and the names of their cause
 * values, same index.
 */
public class LogCell extends ResourceCell {
	String[] alertName=new String[0];
	String[] causeName=new String[0];

	public String[] getAlertName() { return alertName; }
	public void setAlertName(String[] s) { alertName=s; }

	public String[] getCauseName() { return causeName; }
	public void setCauseName(String[] s) { causeName=s; }

	void save(StringBuilder sb) {
		super.save(sb);
		StringBuilder l=new StringBuilder();
		for(int i=0;i<alertName.length;i++) {
			if(i>0) l.append(',');
			l.append(alertName[i]).append('=').append(causeName[i]);
		}
		field(sb,l.toString());
	}
}
