/*
 * Keeps the supervision state of one destination and of the gateway attached to it, if any. reset
 * clears the full state and resets the gateway too, reporting whether either changed so
 * ProcessCell knows to resend its saved form. After a reload, ProcessCell matches cells by class
 * and key and calls copyStates to carry the full state over. save writes the gateway as its own
 * cell line right after this cell's fields.
 */
package zenvizo.superviser;

/**
 * A destination read or written by a process, with its gateway if any. It is full when its jam
 * point is reached.
 */
public class DestinationCell extends ResourceCell {
	String destination;
	String destinationPath;
	String messageType;
	GatewayCell gateway;
	boolean full;
	long fullTime;

	public String getDestination() { return destination; }
	public void setDestination(String s) { destination=s; }

	public void setDestinationPath(String s) { destinationPath=s; }

	/** "text/plain" or "binary" */
	public void setMessageType(String s) { messageType=s; }

	public GatewayCell getGateway() { return gateway; }
	public void setGateway(GatewayCell g) { gateway=g; }

	public boolean isFull() { return full; }
	public void setFull(boolean b) { full=b; }

	public long getFullTime() { return fullTime; }
	public void setFullTime(long t) { fullTime=t; }

	boolean reset() {
		boolean changed=super.reset();
		if(full) {
			// The info text pairs when the destination became full with now, e.g. fullTime 1000
			// and now 5000 give "1000#full until 5000".
			addInfo(fullTime+"#full until "+System.currentTimeMillis());
			full=false;
			fullTime=0;
			changed=true;
		}
		if(gateway!=null && gateway.reset())
			changed=true;
		return changed;
	}

	void copyStates(ResourceCell old) {
		super.copyStates(old);
		// The cast holds because ProcessCell only pairs cells of the same class.
		DestinationCell d=(DestinationCell)old;
		full=d.full;
		fullTime=d.fullTime;
		// Gateway states carry over only when both the old and new cells have a gateway.
		if(gateway!=null && d.gateway!=null)
			gateway.copyStates(d.gateway);
	}

	/**
	 * Adding the destination means a cell pointing to another destination counts as a different
	 * resource, both for state copying and for ProcessCell.isEqual.
	 */
	String key() {
		return super.key()+FIELD+destination;
	}

	void save(StringBuilder sb) {
		super.save(sb);
		field(sb,destination);
		field(sb,destinationPath);
		field(sb,messageType);
		field(sb,full?"1":"0");
		field(sb,""+fullTime);
		// The CELL separator puts the gateway on its own line, directly after the destination it
		// belongs to.
		if(gateway!=null) {
			sb.append(CELL);
			gateway.save(sb);
		}
	}

	/** debug text */
	public String display() {
		StringBuilder sb=new StringBuilder("DestinationCell[");
		sb.append("name=").append(name);
		sb.append(" jndi=").append(jndiName);
		sb.append(" destination=").append(destination);
		sb.append(" path=").append(destinationPath);
		sb.append(" type=").append(messageType);
		sb.append(" way=").append(way);
		sb.append(" stopped=").append(stopped);
		sb.append(" full=").append(full);
		sb.append(" gateway=").append(gateway==null?null:gateway.getName());
		return sb.append(']').toString();
	}
}
