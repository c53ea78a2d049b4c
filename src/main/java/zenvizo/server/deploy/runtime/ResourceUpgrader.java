/*
 * Converts a server's JDBC data source and JMS definitions into a Resources object and writes it
 * as conf/resources.xml under zenvizo.base, doing nothing when that file already exists. Data
 * sources are grouped first by type, XADataSource or Standard, then by data source class. Each
 * class becomes one resource whose driver is that class name and whose JdbcSource entries point
 * back to it. update returns true only after writing the file.
 */
package zenvizo.server.deploy.runtime;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import zenvizo.convert.JavaXML;
import zenvizo.server.deploy.DeployDescriptor;

public class ResourceUpgrader {
    public static boolean update(ZenvizoServer srv) throws Exception {
        long resMod = DeployDescriptor.lastModified("conf/resources.xml");
        if (resMod>0) {
            // resource file exist ==> no transformation
            return false;
        }
        Resources res = new Resources();
        JdbcDataSource[] jdbc = srv.getJdbcDataSource();
        if (jdbc!=null) {
            HashMap xa = new HashMap();
            HashMap std = new HashMap();
            // Types other than XADataSource and Standard are skipped. Example: sources A and B of
            // type XADataSource with class x, and C of type Standard with class y, give one XA
            // resource with driver x holding A then B, and one standard resource with driver y
            // holding C.
            for(int i = 0; i < jdbc.length;i++) {
                String type = jdbc[i].getType();
                if ("XADataSource".equals(type)) {
                    ArrayList lst = (ArrayList)xa.get(jdbc[i].getDataSourceClass());
                    // The first source of a class starts a new list, which the put below stores;
                    // later sources of that class add to the same list.
                    if (lst == null) {
                        lst=new ArrayList();
                    }
                    JdbcSource js = new JdbcSource();
                    js.setJndiName(jdbc[i].getJndiName());
                    js.setRepository(jdbc[i].isRepository());
                    js.setConfigProperty(jdbc[i].getConfigProperty());
                    lst.add(js);
                    xa.put(jdbc[i].getDataSourceClass(),lst);
                } else if ("Standard".equals(type)) {
                    ArrayList lst = (ArrayList)std.get(jdbc[i].getDataSourceClass());
                    if (lst == null) {
                        lst=new ArrayList();
                    }
                    JdbcSource js = new JdbcSource();
                    js.setJndiName(jdbc[i].getJndiName());
                    js.setRepository(jdbc[i].isRepository());
                    js.setConfigProperty(jdbc[i].getConfigProperty());
                    lst.add(js);
                    std.put(jdbc[i].getDataSourceClass(),lst);
                }
            }
            if (xa.size()>0) {
                // One resource per distinct class, ordered as the HashMap iterates rather than by
                // input order.
                JdbcXaResource[] xar = new JdbcXaResource[xa.size()];
                int i = 0;
                for (Iterator it = xa.keySet().iterator();it.hasNext();) {
                    xar[i] = new JdbcXaResource();
                    String drv = (String)it.next();
                    xar[i].setDriver(drv);
                    ArrayList lst = (ArrayList)xa.get(drv);
                    JdbcSource[] jdbcSource = (JdbcSource[])lst.toArray(new JdbcSource[0]);
                    xar[i].setJdbcSource(jdbcSource);
                    for (int j = 0; j < jdbcSource.length; j++) {
                        // Back-link from each source to the resource that owns it.
                        jdbcSource[j].setResource(xar[i]);
                    }
                    i++;
                }
                res.setJdbcXaResource(xar);
            }
            if (std.size()>0) {
                JdbcResource[] stdr = new JdbcResource[std.size()];
                int i = 0;
                for (Iterator it = std.keySet().iterator();it.hasNext();) {
                    stdr[i] = new JdbcResource();
                    String drv = (String)it.next();
                    stdr[i].setDriver(drv);
                    ArrayList lst = (ArrayList)std.get(drv);
                    JdbcSource[] jdbcSource = (JdbcSource[])lst.toArray(new JdbcSource[0]);
                    stdr[i].setJdbcSource(jdbcSource);
                    for (int j = 0; j < jdbcSource.length; j++) {
                        jdbcSource[j].setResource(stdr[i]);
                    }
                    i++;
                }
                res.setJdbcResource(stdr);
            }
        }
        Jms[] jms = srv.getJms();
        // JMS entries are carried over unchanged.
        if (jms!=null) { 
            res.setJms(jms);
        }
        JavaXML conv = new JavaXML();
        conv.setFormat("allow-java-encodings=false");
        conv.setFormat("class-comments=false");
        String config = (String)conv.convert(res);
        // If zenvizo.base is unset, the StringBuffer constructor receives null and throws
        // NullPointerException.
        StringBuffer sb = new StringBuffer(System.getProperty("zenvizo.base"));
        sb.append(File.separatorChar).append("conf");
        sb.append(File.separatorChar).append("resources.xml");
        String file = sb.toString();
        // Written directly, without the .bak rotation or the lock used by the save methods in the
        // other classes.
        BufferedWriter wr = new BufferedWriter(new FileWriter(file));
        try {
            wr.write(config,0,config.length());
        } finally {
            wr.close();
        }
        return true;
    }
}
