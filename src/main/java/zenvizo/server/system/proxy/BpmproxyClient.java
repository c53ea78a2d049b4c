/*
 * Command-line example that looks up the bpm proxy home over JNDI and creates a session. It prints
 * every deployed process with its descriptions, then runs the POCW4 process once with fixed sample
 * arguments and removes the session.
 */
package zenvizo.server.system.proxy;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.InitialContext;

import zenvizo.process.BpmDescription;

public class BpmproxyClient
{

    public BpmproxyClient()
    {
    }

    public static final void main(String args[])
        throws Exception
    {
        Hashtable props = new Hashtable();
        props.put("java.naming.factory.initial", "zenvizo.client.ClientInitialContextFactory");
        props.put("java.naming.provider.url", "jbrmi://localhost:1099");
        InitialContext initialcontext = new InitialContext(props);
        BpmproxyHome home = (BpmproxyHome)initialcontext.lookup("mgmt/bpm-proxy");
        Bpmproxy bpmproxy = home.create();
        String processes[] = bpmproxy.getProcesses();
        BpmDescription desc[] = null;
        // The null check on processes guards the loop; a null description array only skips the
        // inner printing.
        for(int i = 0; processes != null && i < processes.length; i++)
        {
            System.out.println(processes[i]);
            desc = bpmproxy.getProcessDescription(processes[i]);
            if(desc == null)
                continue;
            for(int ii = 0; ii < desc.length; ii++)
                System.out.println("\t" + desc[ii].toString());

        }

        desc = bpmproxy.getProcessDescription("POCW4");
        // The array is sized from the first description's argument count, and the seven values
        // below fill it by position, so POCW4 must have at least one description and take those
        // seven arguments in this order.
        Object params[] = new Object[desc[0].getArguments().length];
        int idx = 0;
        params[idx++] = new Integer(0);
        params[idx++] = "doe";
        params[idx++] = "john";
        java.text.SimpleDateFormat simpledateformat = new SimpleDateFormat("dd/MM/yyyy");
        params[idx++] = simpledateformat.parseObject("05/03/1961");
        params[idx++] = new Date();
        params[idx++] = "0506123J";
        params[idx++] = new Float(91.5F);
        // Only runtime failures from the process are caught and printed; a RemoteException
        // propagates out of main, so remove is then not reached.
        try
        {
            Object data = bpmproxy.executeProcess(desc[0].getJndiName(), desc[0].getSignature(), params);
            System.out.println("OK - ret=" + data);
        }
        catch(RuntimeException runtimeexception)
        {
            System.err.println("error: " + runtimeexception.getMessage());
        }
        bpmproxy.remove();
    }
}
