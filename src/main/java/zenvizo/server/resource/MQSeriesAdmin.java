/*
 * Builds IBM MQ JMS administered objects from a Jms deployment description: queue and topic
 * connection factories, plain or XA, and queue or topic destinations. configure first lets
 * ConfigProperty apply the adapter-level settings to this object's fields. It then builds each
 * factory from its type string plus those shared fields, and each destination from its own
 * property list. The results are stored by deployment name in two maps that the getters return. A
 * traceLevel above zero echoes every applied setting to standard error, and the static descriptor
 * lists tell callers which destination properties this adapter accepts.
 */
package zenvizo.server.resource;

import com.ibm.mq.jms.MQConnectionFactory;
import com.ibm.mq.jms.MQDestination;
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.ibm.mq.jms.MQTopic;
import com.ibm.mq.jms.MQTopicConnectionFactory;
import com.ibm.mq.jms.MQXAQueueConnectionFactory;
import com.ibm.mq.jms.MQXATopicConnectionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.Jms;
import zenvizo.server.deploy.runtime.JmsConnectionFactory;
import zenvizo.server.deploy.runtime.JmsDestination;

public class MQSeriesAdmin
    implements JmsAdmin
{
    String jmsName;
    /**
     * Maps a deployment name to an MQ connection factory object and is filled by configure. If a
     * name repeats, the factory built last replaces the earlier one.
     */
    HashMap factories;
    /**
     * Maps a deployment name to an MQQueue or MQTopic. The key is the declared deployment name,
     * not the upper-cased MQ name.
     */
    HashMap destinations;

    /**
     * Used only when host is set. Without a host, the port is never passed to any factory.
     */
    int port = 1414;
    String host = null;
    String queueManager = null;
    String channel = null;
    String syncpointAllGets = null;
    /**
     * Zero or below keeps configure silent. Any positive level also switches on MQ tracing through
     * JVM system properties.
     */
    int traceLevel = -1;
    /**
     * The value -1 means unset, so no CCSID is pushed to the factories. setCcsid never stores 0,
     * so the field stays -1 until a nonzero value arrives.
     */
    int ccsid = -1;
    /**
     * The default 0 is the first tp_val entry, so it pairs with the first tp_name.
     */
    int transportType = 0;

    String user;
    String password;

    Jms config;

    boolean cleanup = false;

    /**
     * Parallel to queuePropTypes: entry i of one array describes the same property as entry i of
     * the other, so the two arrays must be edited together.
     */
    static final String[] queuePropNames = {
	"name",
	"queueManager",
	"persistence",
	"priority",
	"encoding",
	"targetClient"
    };

    static final String[] queuePropTypes = {
	"java.lang.String",
	"java.lang.String",
	"java.lang.String",
	"java.lang.Integer",
	"java.lang.String",
	"java.lang.String"
    };

    static final String[] topicPropNames = {
	"name",
	"brokerDurSubQueue",
	"brokerCCDurSubQueue",
	"brokerVersion",
	"persistence",
	"priority",
	"encoding",
	"targetClient"
    };

    static final String[] topicPropTypes = {
	"java.lang.String",
	"java.lang.String",
	"java.lang.String",
	"java.lang.Integer",
	"java.lang.String",
	"java.lang.Integer",
	"java.lang.String",
	"java.lang.String"
    };

    /**
     * These are the only names setTransportType accepts, and they are also the names printed in
     * trace output.
     */
    static final String[] tp_name = {
	"MQJMS_TP_BINDINGS_MQ",
	"MQJMS_TP_CLIENT_MQ_TCPIP",
	"MQJMS_TP_DIRECT_HTTP",
	"MQJMS_TP_DIRECT_TCPIP"
    };
    
    // transport type values, in the same order as tp_name
    static final int[] tp_val = {
	0,
	1,
	4,
	2
    };

    /**
     * Built once when the class loads and shared by every instance. The accessor methods hand out
     * new arrays that hold these same ConfigProperty objects.
     */
    static ArrayList queueProperties = new ArrayList();
    static ArrayList topicProperties;
    static
    {
	// The loop is bounded by the names array, so a types array shorter than the names array would
	// throw during class initialization.
	for (int i = 0; i < queuePropNames.length; i++)
	{
	    ConfigProperty cp = new ConfigProperty();
	    cp.setConfigPropertyName(queuePropNames[i]);
	    cp.setConfigPropertyType(queuePropTypes[i]);
	    queueProperties.add(cp);
	}

	topicProperties = new ArrayList();
	for (int i = 0; i < topicPropNames.length; i++)
	{
	    ConfigProperty cp = new ConfigProperty();
	    cp.setConfigPropertyName(topicPropNames[i]);
	    cp.setConfigPropertyType(topicPropTypes[i]);
	    topicProperties.add(cp);
	}
    }


    public  MQSeriesAdmin(){
	factories = new HashMap();
	destinations = new HashMap();

        return;
    }
    

    /**
     * Configure MQSeries based JMS Administered Objects.
     */
    @Override
    public void configure(Jms conf) 
	throws Exception
    {
	config = conf;
	// This must come first, because the loops below read host, port, channel, traceLevel and the
	// other fields that this step fills.
	ConfigProperty.configure(this, conf.getConfigProperty());

	JmsConnectionFactory[] cf = conf.getJmsConnectionFactory();
	JmsDestination[] dest = conf.getJmsDestination();
	
	// Adapter-level properties are already applied at this point. A missing list of factories
	// or destinations is treated as empty.
	if (cf == null)
	    cf = new JmsConnectionFactory[0];
	if (dest == null)
	    dest = new JmsDestination[0];

	// Trace setup changes JVM-wide system properties. It needs zenvizo.base to be set, because
	// StringBuffer rejects null. Level 1 selects "on"; any higher level selects "base".
	if (traceLevel > 0)
	{
	    // The trace directory is the logs folder under zenvizo.base, so a base of B gives B
	    // followed by the separator and "logs".
	    StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
	    sb.append(File.separatorChar).append("logs");
	    System.setProperty("MQJMS_LOG_DIR", sb.toString());
	    System.setProperty("MQJMS_TRACE_DIR", sb.toString());
	    if (traceLevel == 1)
	    {
		System.setProperty("MQJMS_TRACE_LEVEL", "on");
	    }
	    else
	    {
		System.setProperty("MQJMS_TRACE_LEVEL", "base");
	    }

	    System.err.println("Configure MQAdmin " + conf.getName());
	    System.err.println("\tUser "+this.user);
	    System.err.println("\tPassword "+(this.password == null ? null : "********"));
	}

	try 
	{
	    // Factory entries are processed in order. A missing or unknown type ends the whole
	    // configure call through the catch at the end of the method.
	    for (int i=0; i<cf.length; i++)
	    {
		String type = cf[i].getType();
		MQConnectionFactory fact = null;

		if (type == null)
		    throw new IllegalArgumentException(cf[i].getName()+":type=null");
		
		if (traceLevel > 0)
		    System.err.println("\tConnectionFactory "+type);

		Object o;
		
		if ("javax.jms.QueueConnectionFactory".equals(type) ||
		    "javax.jms.XAQueueConnectionFactory".equals(type))
		{
		    MQQueueConnectionFactory f = null;
		    Object o1;
		    
		    // Whichever class is chosen here, the casts below treat the object as an
		    // MQQueueConnectionFactory.
		    if ("javax.jms.QueueConnectionFactory".equals(type))
		    {
			o1 = new MQQueueConnectionFactory();
		    }
		    else
		    {
			o1 = new MQXAQueueConnectionFactory();
		    }
		    
		    ConfigProperty[] cpro = conf.getConfigProperty();
		    // messageRetention is read from the adapter-level list, not from the factory entry, so
		    // every queue factory gets the same value. Zero or negative values are skipped, and a
		    // non-numeric value throws NumberFormatException.
		    String val = (String)ConfigProperty.getValue("messageRetention",cpro);
		    if (val != null)
		    {
			int iv = Integer.parseInt(val);
			if (iv > 0)
			{
			    ((MQQueueConnectionFactory)o1).setMessageRetention(iv);
			    if (traceLevel > 0)
				System.err.println("\t\tMessageRetention "+iv);
			}			
		    }
		    o = o1;
		}
		else if ("javax.jms.TopicConnectionFactory".equals(type) ||
			 "javax.jms.XATopicConnectionFactory".equals(type))
		{
		    MQTopicConnectionFactory f = null;
		    Object o1;
		    
		    if ("javax.jms.TopicConnectionFactory".equals(type))
		    {
			o1 = new MQTopicConnectionFactory();
		    }
		    else
		    {
			o1 = new MQXATopicConnectionFactory();
		    }
		    
		    ConfigProperty[] cpro = conf.getConfigProperty();
		    // Each broker setting also comes from the adapter-level list and applies to every
		    // topic factory. When a value is null, the factory's own setting is left untouched.
		    String val = (String)ConfigProperty.getValue("brokerControlQueue",cpro);
		    if (val != null)
		    {
			((MQTopicConnectionFactory)o1).setBrokerControlQueue(val);
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerControlQueue "+val);
		    }			

		    val = (String)ConfigProperty.getValue("brokerQueueManager",cpro);
		    if (val != null)
		    {
			((MQTopicConnectionFactory)o1).setBrokerQueueManager(val);
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerQueueManager "+val);
		    }			

		    val = (String)ConfigProperty.getValue("brokerPubQueue",cpro);
		    if (val != null)
		    {
			((MQTopicConnectionFactory)o1).setBrokerPubQueue(val);
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerPubQueue "+val);
		    }			

		    val = (String)ConfigProperty.getValue("brokerSubQueue",cpro);
		    if (val != null)
		    {
			((MQTopicConnectionFactory)o1).setBrokerSubQueue(val);
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerSubQueue "+val);
		    }			

		    val = (String)ConfigProperty.getValue("brokerCCSubQueue",cpro);
		    if (val != null)
		    {
			((MQTopicConnectionFactory)o1).setBrokerCCSubQueue(val);
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerCCSubQueue "+val);
		    }			

		    // Numeric broker settings are applied only when they are positive: "0" is skipped,
		    // while "2" is set.
		    val = (String)ConfigProperty.getValue("brokerVersion",cpro);
		    if (val != null)
		    {
			int iv = Integer.parseInt(val);
			if (iv > 0)
			{
			    ((MQTopicConnectionFactory)o1).setBrokerVersion(iv);
			    if (traceLevel > 0)
				System.err.println("\t\tBrokerVersion "+val);
			}			
		    }

		    val = (String)ConfigProperty.getValue("brokerVersionDefault",cpro);
		    if (val != null)
		    {
			int iv = Integer.parseInt(val);
			if (iv > 0)
			{
			    ((MQTopicConnectionFactory)o1).setBrokerVersionDefault(iv);
			    if (traceLevel > 0)
				System.err.println("\t\tBrokerVersionDefault "+val);
			}
		    }

		    val = (String)ConfigProperty.getValue("messageSelection",cpro);
		    if (val != null)
		    {
			int iv = Integer.parseInt(val);
			if (iv > 0)
			{
			    ((MQTopicConnectionFactory)o1).setMessageSelection(iv);
			    if (traceLevel > 0)
				System.err.println("\t\tMessageSelection "+val);
			}
		    }
		    o = o1;
		}
		else
		{
		    throw new IllegalArgumentException(cf[i].getName()+":"+type);
		}
		((MQConnectionFactory)o).setTransportType(transportType);
		if (traceLevel > 0)
		{
		    String tt = null;
		    // Looks up the name that matches the value, for tracing only. tt stays null if
		    // transportType matches no tp_val entry.
		    for (int j=0; j<tp_val.length; j++)
		    {
			if (tp_val[j] == transportType)
			{
			    tt = tp_name[j];
			    break;
			}
		    }
		    System.err.println("\tTransportType "+tt);
		}

		// Host, queue manager, channel, CCSID and syncpoint all come from the adapter-level
		// fields, so every factory built in this call shares them.
		if (host != null)
		{
		    if (traceLevel > 0)
		    {
			System.err.println("\tHost "+host);
			System.err.println("\tPort "+port);
		    }
		    // a host forces the TCP/IP client transport
		    ((MQConnectionFactory)o).setTransportType(1);
		    ((MQConnectionFactory)o).setHostName(host);
		    ((MQConnectionFactory)o).setPort(port);
		}
		if (queueManager != null)
		{
		    ((MQConnectionFactory)o).setQueueManager(queueManager);
		    if (traceLevel > 0)
			System.err.println("\tQueueManager [" + queueManager + 
					   "]");
		    
		}
		if (channel != null)
		{
		    ((MQConnectionFactory)o).setChannel(channel);
		    if (traceLevel > 0)
			System.err.println("\tChannel [" + channel +
					   "]");
		    
		}
		if (ccsid != -1)
		{
		 ((MQConnectionFactory)o).setCCSID(ccsid);
                    if (traceLevel > 0)
                        System.err.println("\tCCSID [" + ccsid +
                                           "]");
 
                }
		if (syncpointAllGets != null)
		{
		    // Only the exact string "true" enables this setting. Values such as "TRUE" or "yes"
		    // set it to false.
		    if ("true".equals(syncpointAllGets)) {
				((MQConnectionFactory)o).setSyncpointAllGets(true);
			} else {
				((MQConnectionFactory)o).setSyncpointAllGets(false);
			}
		    if (traceLevel > 0)
			System.err.println("\tSyncpointAllGets [" + syncpointAllGets +
					   "]");
		    
		}

		// Stored under the deployment name. If the name repeats, the earlier factory is replaced.
		factories.put(cf[i].getName(), o);
	    }
	    
	    for (int i=0; i<dest.length; i++)
	    {
		String type = dest[i].getType();
		
		if (type == null)
		    throw new IllegalArgumentException(dest[i].getName()+":type=null");

		// Unlike the factories, each destination takes its settings from its own property list.
		ConfigProperty[] cp = dest[i].getConfigProperty();
		Object o = null;
		String create = null;
		String name = (String)ConfigProperty.getValue("name",cp);

		// The MQ name is upper-cased, so "orders" becomes "ORDERS", while the map key keeps the
		// declared deployment name.
		name = name.toUpperCase();

		if (traceLevel > 0)
		    System.err.println("\tDestination "+name+" type "+type);

		if ("javax.jms.Queue".equals(type))
		{
		    MQQueue queue = new MQQueue();
		    queue.setBaseQueueName(name);
		    
		    // If queueManager is absent, no base queue manager name is set on the queue.
		    String qm = (String)ConfigProperty.getValue("queueManager",cp);
		    if (qm != null)
		    {
			queue.setBaseQueueManagerName(qm);
			if (traceLevel > 0)
			    System.err.println("\t\tBaseQueueManagerName ["+qm+"]");
		    }

		    o = queue;
		}
		else if ("javax.jms.Topic".equals(type))
		{
		    MQTopic topic = new MQTopic();
		    topic.setBaseTopicName(name);

		    String val = (String)ConfigProperty.getValue("brokerDurSubQueue",cp);
		    if (val != null)
		    {
			topic.setBrokerDurSubQueue(val);
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerDurSubQueue "+val);
		    }
		    
		    val = (String)ConfigProperty.getValue("brokerCCDurSubQueue",cp);
		    if (val != null)
		    {
			topic.setBrokerCCDurSubQueue(val);
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerCCDurSubQueue "+val);
		    }
		    
		    val = (String)ConfigProperty.getValue("brokerVersion",cp);
		    if (val != null)
		    {
			// Unlike the factory-level brokerVersion, any integer is applied here, including zero.
			// A non-numeric value throws.
			topic.setBrokerVersion(Integer.parseInt(val));
			if (traceLevel > 0)
			    System.err.println("\t\tBrokerVersion "+val);
		    }
		    
		    o = topic;
		}
		else
		{
		    throw new IllegalArgumentException(dest[i].getName()+":"+type);
		}
		
		// These four settings apply to queues and topics alike, through their common MQDestination
		// type.
		String pers = (String)ConfigProperty.getValue("persistence",cp);
		String pri = (String)ConfigProperty.getValue("priority",cp);
		String enc = (String)ConfigProperty.getValue("encoding",cp);
		String targ = (String)ConfigProperty.getValue("targetClient",cp);
		
		if (pers != null)
		{
		    // Persistence names map to fixed numbers: APP to -2, QDEF to -1, PER to 2 and NON to
		    // 1. Any other string, including lowercase forms, ends configure with an exception.
		    if ("APP".equals(pers))
		    {
			((MQDestination)o).setPersistence(-2);
		    }
		    else if ("QDEF".equals(pers))
		    {
			((MQDestination)o).setPersistence(-1);
		    }
		    else if ("PER".equals(pers))
		    {
			((MQDestination)o).setPersistence(2);
		    }
		    else if ("NON".equals(pers))
		    {
			((MQDestination)o).setPersistence(1);
		    }
		    else
		    {
			throw new IllegalArgumentException("Persistence:"+pers);
		    }
		    if (traceLevel > 0)
			System.err.println("\t\tPersistence "+pers);
		}

		if (pri != null)
		{
		    // A non-numeric priority throws here. Only a positive value is applied; zero or a
		    // negative value is skipped.
		    int iv = Integer.parseInt(pri);
		    if (iv > 0)
		    {
			((MQDestination)o).setPriority(Integer.parseInt(pri));
			if (traceLevel > 0)
			    System.err.println("\t\tPriority "+pri);
		    }
		}
		
		if (targ != null)
		{
		    // Only "JMS", set as 0, and "MQ", set as 1, are accepted, and the match is
		    // case-sensitive.
		    if ("JMS".equals(targ))
		    {
			((MQDestination)o).setTargetClient(0);
		    }
		    else if ("MQ".equals(targ))
		    {
			((MQDestination)o).setTargetClient(1);
		    }
		    else 
		    {
			throw new IllegalArgumentException("TargetClient:"+targ);
		    }
		    if (traceLevel > 0)
			System.err.println("\t\tTargetClient "+targ);
		}
		
		if (enc != null)
		{
		    // Tokens are whitespace-separated, and their codes are combined. 273 equals 1 + 16 +
		    // 256, the three NORMAL codes together.
		    int encoding = 0;
		    // For example, "INTEGER_REVERSED FLOAT_IEEE_NORMAL" gives 2 | 256 = 258. setEncoding
		    // is called after each token with the running total, so the last call carries the full
		    // value.
		    StringTokenizer tok = new StringTokenizer(enc);
		    while (tok.hasMoreTokens())
		    {
			String e = tok.nextToken();
			if ("INTEGER_NORMAL".equals(e))
			{
			    ((MQDestination)o).setEncoding(encoding |= 1);
			}
			else if ("INTEGER_REVERSED".equals(e))
			{
			    ((MQDestination)o).setEncoding(encoding |= 2);
			}
			else if ("DECIMAL_NORMAL".equals(e))
			{
			    ((MQDestination)o).setEncoding(encoding |= 16);
			}
			else if ("DECIMAL_REVERSED".equals(e))
			{
			    ((MQDestination)o).setEncoding(encoding |= 32);
			}
			else if ("FLOAT_IEEE_NORMAL".equals(e))
			{
			    ((MQDestination)o).setEncoding(encoding |= 256);
			}
			else if ("FLOAT_IEEE_REVERSED".equals(e))
			{
			    ((MQDestination)o).setEncoding(encoding |= 512);
			}
			else if ("NATIVE".equals(e))
			{
			    ((MQDestination)o).setEncoding(encoding |= 273);
			}
			else
			{
			    throw new IllegalArgumentException("Encoding:"+e);
			}
			if (traceLevel > 0)
			    System.err.println("\t\tEncoding "+e);
		    }
		}
		  
		// This line is reached only when every check above passed for this entry.
		destinations.put(dest[i].getName(), o);
	    }
	}
	catch (Exception x)
	{
	    // When something fails, entries already put into factories and destinations stay in place,
	    // and the same exception is rethrown after the stack trace is printed.
	    x.printStackTrace();
	    throw x;
	}
    }

    @Override
    public ConfigProperty[] queueProperties()
    {
	// toArray with a zero-length array returns a new ConfigProperty array sized to the list.
	return (ConfigProperty[])queueProperties.toArray(new ConfigProperty[0]);
    }

    @Override
    public ConfigProperty[] topicProperties()
    {
	return (ConfigProperty[])topicProperties.toArray(new ConfigProperty[0]);
    }

    @Override
    public Map getConnectionFactories()
    {
	// Returns the live map rather than a copy, so callers see this instance's entries and can
	// change them.
	return factories;
    }

    @Override
    public Map getDestinations()
    {
	return destinations;
    }

    @Override
    public void cleanup()
    {}

    public void setPort(int p)
    {
	port = p;
    }

    public void setHost(String h)
    {
	host = new String(h);
    }
 
    public void setQueueManager(String h)
    {
	queueManager = new String(h);
    }
    
    public void setChannel(String h)
    {
	channel = new String(h);
    }
 
    public void setCcsid(int h)
    {
	// A zero CCSID is ignored, so the field keeps -1, which means unset.
	if (h != 0)
	{
	    ccsid = h;
	}
    }

    public void setTraceLevel(int h)
    {
	traceLevel = h;
    }

    public void setTransportType(String tp)
    {
	// An unknown name leaves transportType unchanged. The match is exact and case-sensitive.
	for (int i=0; i<tp_name.length; i++)
	{
	    if (tp_name[i].equals(tp))
	    {
		transportType = tp_val[i];
		break;
	    }
	}
    }

    public void setSyncpointAllGets(String h)
	{
	syncpointAllGets = new String(h);
	}

	public void setUser(String val)
	{
		// In this class, user is only printed in trace output, and the password is shown masked.
		this.user = val;
	}

	public void setPassword(String val)
	{
		this.password = val;
	}

}
