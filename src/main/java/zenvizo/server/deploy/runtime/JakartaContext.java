/*
 * Maps a servlet-container Context XML fragment to and from an in-memory model of EJB references
 * and resources. load reads the root element's path and docBase. It builds one JakartaEjb per Ejb
 * element and one JakartaRsc per Resource element, and fills each one's extra settings from the
 * ResourceParams element with the same name attribute. save works the other way: it merges the
 * model into a given Context document, updating elements whose name matches and appending the
 * rest, or builds a new Context when the input cannot be used. It then serialises the result
 * through JavaXML, and the two arrays are the state both directions share.
 */
package zenvizo.server.deploy.runtime;

import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import zenvizo.convert.JavaXML;
import zenvizo.convert.XMLJava;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class JakartaContext implements Serializable {
  static final long serialVersionUID=1945217483478658225L;

  String comment;
  String docBase;
  String path;
  JakartaEjb[] jakartaEjb;
  JakartaRsc[] jakartaRsc;
  /**
   * Line separator of the running platform; every whitespace text node that save inserts uses it,
   * so output line endings follow the host system.
   */
  String nl=System.getProperty("line.separator");

  public JakartaContext() {
  }

  /**
   * Fills the model from a Context XML string through load; the arrays stay null when the markup
   * has no Ejb or Resource elements.
   */
  public JakartaContext(String xml) {
      load(xml);
  }

  public void setComment(String s) {
    comment=s;
  }

  public String getComment() {
    return comment;
  }

  public void setDocBase(String s) {
    docBase=s;
  }

  public String getDocBase() {
    return docBase;
  }

  public void setPath(String s) {
    path=s;
  }

  public String getPath() {
    return path;
  }

  public void setJakartaEjb(JakartaEjb[] s) {
    jakartaEjb=s;
  }

  public JakartaEjb[] getJakartaEjb() {
    return jakartaEjb;
  }

  /**
   * Grows the array by one and appends at the end, so each call copies every existing entry; a
   * null array starts at length one. The order of additions is the order in which save later
   * appends new elements.
   */
  public void addJakartaEjb(JakartaEjb je) {
    if(jakartaEjb==null) {
      jakartaEjb=new JakartaEjb[1];
      jakartaEjb[0]=je;
    }
    else {
      JakartaEjb[] t=new JakartaEjb[jakartaEjb.length+1];
      System.arraycopy(jakartaEjb,0,t,0,jakartaEjb.length);
      t[t.length-1]=je;
      jakartaEjb=t;
    }
  }

  public void setJakartaRsc(JakartaRsc[] s) {
    jakartaRsc=s;
  }

  public JakartaRsc[] getJakartaRsc() {
    return jakartaRsc;
  }

  /**
   * Same grow-by-one append as for EJBs, starting a one-element array when none exists yet.
   */
  public void addJakartaRsc(JakartaRsc jr) {
    if(jakartaRsc==null) {
      jakartaRsc=new JakartaRsc[1];
      jakartaRsc[0]=jr;
    }
    else {
      JakartaRsc[] t=new JakartaRsc[jakartaRsc.length+1];
      System.arraycopy(jakartaRsc,0,t,0,jakartaRsc.length);
      t[t.length-1]=jr;
      jakartaRsc=t;
    }
  }


  /**
   * Reads the root attributes, then runs two passes with the same shape: one over Ejb elements and
   * one over Resource elements, each pairing an entry with its ResourceParams block by name.
   */
  private void load(String xml) {
    Document doc = new XMLJava().parse(xml);
    Element el = doc.getDocumentElement();
    setDocBase(el.getAttribute("docBase"));
    setPath(el.getAttribute("path"));
    // getElementsByTagName matches descendants at any depth in document order, not only direct
    // children of Context.
    NodeList ejb = el.getElementsByTagName("Ejb");
    NodeList rsc = el.getElementsByTagName("Resource");
    // One ResourceParams list serves both passes, so an Ejb and a Resource that share a name read
    // their settings from the same element.
    NodeList rp = el.getElementsByTagName("ResourceParams");
    ArrayList list = new ArrayList();
    for(int i=0;i<ejb.getLength();i++)
    {
       Element e=(Element)ejb.item(i);
       JakartaEjb je=new JakartaEjb(); 
       je.setName(e.getAttribute("name")); 
       je.setHome(e.getAttribute("home")); 
       je.setType(e.getAttribute("type")); 
       je.setRemote(e.getAttribute("remote")); 
       // Linear search for the first ResourceParams whose name attribute equals this EJB's name.
       // The break after processing means later duplicates are ignored, and with no match url,
       // ejbLink, principal and credentials stay null.
       int j=0;
       while(j<rp.getLength()) {
         Element p=(Element)rp.item(j);
         if(! je.getName().equals(p.getAttribute("name"))) {
           j++;
           continue;
         }
         NodeList param=p.getElementsByTagName("parameter");
         for(int k=0;k<param.getLength();k++) {
           Node x=param.item(k);
           NodeList ap=x.getChildNodes();
           // Name and value come from the text of the parameter's name and value children. A
           // missing or empty child leaves the empty string, and a parameter whose name matches
           // none of the keys below is skipped.
           String name="";
           String value="";
           for(int l=0;l<ap.getLength();l++) {
             Node y=ap.item(l);
             if(y.getNodeName().equals("name")&&y.getFirstChild()!=null)
               name=y.getFirstChild().getNodeValue();
             else if(y.getNodeName().equals("value")&&y.getFirstChild()!=null)
               value=y.getFirstChild().getNodeValue();
           }
           if(name.equals("zenvizo.naming.provider.url")) 
             je.setUrl(value);
           else if(name.equals("zenvizo.ejb-link")) 
             je.setEjbLink(value);
           else if(name.equals("zenvizo.naming.security.principal")) 
             je.setPrincipal(value);
           else if(name.equals("zenvizo.naming.security.credentials")) 
             je.setCredentials(value);
         }
         break;
       }
       list.add(je);
    }
    // With no Ejb elements the array is left as it was rather than set to an empty array, so a
    // freshly constructed object keeps null.
    if(list.size()>0) {
      JakartaEjb[] je=new JakartaEjb[list.size()];
      je=(JakartaEjb[])list.toArray(je);
      setJakartaEjb(je);
    }
    list=new ArrayList();
    for(int i=0;i<rsc.getLength();i++)
    {
       Element e=(Element)rsc.item(i);
       JakartaRsc jr=new JakartaRsc(); 
       jr.setName(e.getAttribute("name")); 
       jr.setAuth(e.getAttribute("auth")); 
       jr.setType(e.getAttribute("type")); 
       int j=0;
       while(j<rp.getLength()) {
         Element p=(Element)rp.item(j);
         if(! jr.getName().equals(p.getAttribute("name"))) {
           j++;
           continue;
         }
         NodeList param=p.getElementsByTagName("parameter");
         for(int k=0;k<param.getLength();k++) {
           Node x=param.item(k);
           NodeList ap=x.getChildNodes();
           String name="";
           String value="";
           for(int l=0;l<ap.getLength();l++) {
             Node y=ap.item(l);
             if(y.getNodeName().equals("name")&&y.getFirstChild()!=null)
               name=y.getFirstChild().getNodeValue();
             else if(y.getNodeName().equals("value")&&y.getFirstChild()!=null)
               value=y.getFirstChild().getNodeValue();
           }
           // Only these three keys are read for a resource; a factory entry is ignored here and
           // rewritten by save.
           if(name.equals("connector-location")) 
             jr.setLocation(value);
           else if(name.equals("zenvizo.naming.security.principal")) 
             jr.setPrincipal(value);
           else if(name.equals("zenvizo.naming.security.credentials")) 
             jr.setCredentials(value);
         }
         break;
       }
       list.add(jr);
    }
    if(list.size()>0) {
      JakartaRsc[] tab=new JakartaRsc[list.size()];
      tab=(JakartaRsc[])list.toArray(tab);
      setJakartaRsc(tab);
    }
  }

  /**
   * Serialises the model by calling save with no source XML.
   */
  public String toString() {
    return save(null);
  }

  /**
   * Merges the model into the given markup and returns the new text; the input string itself is
   * not changed.
   */
  public String save(String xml) {
    Document doc = null;
    Element ctx = null;
    // Any exception while parsing or reading the root element switches to building a new document
    // from scratch.
    try {
      doc = new XMLJava().parse(xml);
      ctx = doc.getDocumentElement();
    }
    catch(Exception e) {
      // no usable input: build a fresh Context document
      DocumentBuilderFactory factory= DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder parser=null;
      try {
        parser=factory.newDocumentBuilder();
        doc=parser.newDocument();
      }
      catch(Exception x) {
        x.printStackTrace();
      }
      // A new root gets fixed reloadable, privileged and debug attributes, and a leading line
      // break text node so its first child starts on its own line.
      doc.appendChild(doc.createComment("Zenvizo context"));
      ctx=doc.createElement("Context");
      ctx.setAttribute("reloadable","true");
      ctx.setAttribute("privileged","true");
      ctx.setAttribute("debug","0");
      doc.appendChild(ctx);
      ctx.appendChild(doc.createTextNode(nl));
    }
    // Root path and docBase always take the model's values, overwriting those in the merged
    // document.
    ctx.setAttribute("path",getPath());
    ctx.setAttribute("docBase",getDocBase());
    String tab="  ";  
    boolean found=false;
    Element ejb;
    Element rsc;
    Element param;
    // For each EJB two separate lookups run over Context's direct children: one for an Ejb element
    // and one for a ResourceParams element, each matched by name attribute. A match is updated in
    // place, otherwise a new element is appended after existing content. Children the model does
    // not name are left as they were.
    for(int i=0;getJakartaEjb()!=null&&i<getJakartaEjb().length;i++) {
      found=false;
      // When the loop ends without a match, ejb is null and found is false, so only the else
      // branch runs; on a match the break keeps ejb pointing at that element.
      for(int j=0;(ejb=getElement(ctx,"Ejb",j))!=null;j++) {
        if(getJakartaEjb()[i].getName().equals(ejb.getAttribute("name"))) {
          found=true;
          break;
        }
      }
      if(found) { 
        setEjb(ejb,getJakartaEjb()[i]);
      }
      else { 
        addEjb(ctx,getJakartaEjb()[i],tab);
      }
      found=false;
      for(int j=0;(rsc=getElement(ctx,"ResourceParams",j))!=null;j++) {
        if(getJakartaEjb()[i].getName().equals(rsc.getAttribute("name"))) {
          found=true;
          break;
        }
      }
      if(found) { 
        setEjbResourceParams(rsc,getJakartaEjb()[i],tab);
      }
      else { 
        addEjbResourceParams(ctx,getJakartaEjb()[i],tab);
      }
    }
    // Same two-step merge for resources, matching Resource elements and then ResourceParams by
    // name.
    for(int i=0;getJakartaRsc()!=null&&i<getJakartaRsc().length;i++) {
      found=false;
      for(int j=0;(rsc=getElement(ctx,"Resource",j))!=null;j++) {
        if(getJakartaRsc()[i].getName().equals(rsc.getAttribute("name"))) {
          found=true;
          break;
        }
      }
      if(found) { 
        setRsc(rsc,getJakartaRsc()[i]);
      }
      else { 
        addRsc(ctx,getJakartaRsc()[i],tab);
      }
      found=false;
      for(int j=0;(param=getElement(ctx,"ResourceParams",j))!=null;j++) {
        if(getJakartaRsc()[i].getName().equals(param.getAttribute("name"))) {
          found=true;
          break;
        }
      }
      if(found) { 
        setRscResourceParams(param,getJakartaRsc()[i],tab);
      }
      else { 
        addRscResourceParams(ctx,getJakartaRsc()[i],tab);
      }
    }
    // Closing line break so the Context end tag starts on a new line.
    ctx.appendChild(doc.createTextNode(nl));
    // Format options are passed to JavaXML one at a time before the root element is written into
    // the buffer.
    JavaXML jx=new JavaXML();
    jx.setFormat("generate-all=true");
    jx.setFormat("indent=0");
    jx.setFormat("condensed=true");
    jx.setFormat("align-param=true");
    StringBuffer sb=new StringBuffer();
    jx.toXML(doc.getDocumentElement(),sb);
    return sb.toString();
  }

  /**
   * With tab set to two spaces, the new Ejb sits on its own line indented by two and is followed
   * by a bare line break.
   */
  private void addEjb(Element ctx, JakartaEjb je, String tab) {
    Element ejb=ctx.getOwnerDocument().createElement("Ejb");
    setEjb(ejb,je);
    ctx.appendChild(ctx.getOwnerDocument().createTextNode(nl+tab));
    ctx.appendChild(ejb);
    ctx.appendChild(ctx.getOwnerDocument().createTextNode(nl));
  }

  /**
   * Overwrites only these four attributes; any other attributes on an existing Ejb element remain.
   */
  private void setEjb(Element ejb, JakartaEjb je) {
    ejb.setAttribute("name",je.getName());
    ejb.setAttribute("type",je.getType());
    ejb.setAttribute("home",je.getHome());
    ejb.setAttribute("remote",je.getRemote());
  }

  /**
   * Builds a full ResourceParams block for an EJB with five parameters in a fixed order,
   * credentials last so that addParameter closes the block. With tab set to two spaces, tab2 is
   * four spaces, and the text after the block is a line break plus tab shortened by two, here no
   * indentation.
   */
  private void addEjbResourceParams(Element ctx, JakartaEjb je, String tab) {
    Document doc=ctx.getOwnerDocument();
    StringBuffer sb=new StringBuffer(tab).append("  ");
    String tab2=sb.toString();
    String tab3=sb.append("  ").toString();
    Element res=doc.createElement("ResourceParams");
    res.setAttribute("name",je.getName());
    res.appendChild(doc.createTextNode(nl+tab2));
    ctx.appendChild(doc.createTextNode(nl+tab));
    ctx.appendChild(res);
    ctx.appendChild(doc.createTextNode(nl+tab.substring(0,tab.length()-2)));
    addParameter(res,"factory","zenvizo.server.resource.TomcatEJBFactory",false);
    addParameter(res,"zenvizo.naming.provider.url",je.getUrl(),false);
    addParameter(res,"zenvizo.ejb-link",je.getEjbLink(),false);
    addParameter(res,"zenvizo.naming.security.principal",je.getPrincipal(),false);
    addParameter(res,"zenvizo.naming.security.credentials",je.getCredentials(),true);
  }

  /**
   * Updates an existing block. Each parameter child whose name is one of the five keys gets its
   * value text replaced, or a text node added when the value is empty, and its flag set. Flags
   * still false afterwards trigger appends in the same fixed order. For example, a block holding
   * only factory and url gets ejb-link, principal and credentials appended, the last one with
   * last=true.
   */
  private void setEjbResourceParams(Element res, JakartaEjb je, String tab) {
    Document doc=res.getOwnerDocument();
    boolean[] isDone={false,false,false,false,false};
    Element n;
    Element v;
    Element param;
    String name=null;
    String value=null;
    // Only the first name and value children of each parameter are read, and getElement looks at
    // direct children only.
    for(int i=0;(param=getElement(res,"parameter",i))!=null;i++) {
      name=null;
      value=null;
      n=getElement(param,"name",0);
      name=n.getFirstChild().getNodeValue();
      v=getElement(param,"value",0);
      if(v.getFirstChild()!=null)
        value=v.getFirstChild().getNodeValue();
      if("factory".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode("zenvizo.server.resource.TomcatEJBFactory"));
        else
          v.getFirstChild().setNodeValue("zenvizo.server.resource.TomcatEJBFactory");
        isDone[0]=true;
      }
      else if("zenvizo.naming.provider.url".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode(je.getUrl()));
        else
          v.getFirstChild().setNodeValue(je.getUrl());
         isDone[1]=true;
      }
      else if("zenvizo.ejb-link".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode(je.getEjbLink()));
        else
          v.getFirstChild().setNodeValue(je.getEjbLink());
         isDone[2]=true;
      }
      else if("zenvizo.naming.security.principal".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode(je.getPrincipal()));
        else
          v.getFirstChild().setNodeValue(je.getPrincipal());
         isDone[3]=true;
      }
      else if("zenvizo.naming.security.credentials".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode(je.getCredentials()));
        else
          v.getFirstChild().setNodeValue(je.getCredentials());
         isDone[4]=true;
      }
    }
    if(! isDone[0]) 
      addParameter(res,"factory","zenvizo.server.resource.TomcatEJBFactory",false);
    if(! isDone[1]) 
      addParameter(res,"zenvizo.naming.provider.url",je.getUrl(),false);
    if(! isDone[2]) 
      addParameter(res,"zenvizo.ejb-link",je.getEjbLink(),false);
    if(! isDone[3]) 
      addParameter(res,"zenvizo.naming.security.principal",je.getPrincipal(),false);
    if(! isDone[4]) 
      addParameter(res,"zenvizo.naming.security.credentials",je.getCredentials(),true);
  }

  /**
   * Appends a new Resource element with the same layout as addEjb: an indented line, then a line
   * break.
   */
  private void addRsc(Element ctx, JakartaRsc jr, String tab) {
    Element rsc=ctx.getOwnerDocument().createElement("Resource");
    setRsc(rsc,jr);
    ctx.appendChild(ctx.getOwnerDocument().createTextNode(nl+tab));
    ctx.appendChild(rsc);
    ctx.appendChild(ctx.getOwnerDocument().createTextNode(nl));
  }

  /**
   * Overwrites only name, type and auth; other attributes on an existing Resource element remain.
   */
  private void setRsc(Element rsc, JakartaRsc jr) {
    rsc.setAttribute("name",jr.getName());
    rsc.setAttribute("type",jr.getType());
    rsc.setAttribute("auth",jr.getAuth());
  }

  /**
   * The last flag depends on which optional entries exist. With principal and credentials both
   * null, connector-location closes the block; with only credentials null, principal closes it.
   */
  private void addRscResourceParams(Element ctx, JakartaRsc jr, String tab) {
    Document doc=ctx.getOwnerDocument();
    StringBuffer sb=new StringBuffer(tab).append("  ");
    String tab2=sb.toString();
    String tab3=sb.append("  ").toString();
    Element res=doc.createElement("ResourceParams");
    res.setAttribute("name",jr.getName());
    res.appendChild(doc.createTextNode(nl+tab2));
    ctx.appendChild(doc.createTextNode(nl+tab));
    ctx.appendChild(res);
    ctx.appendChild(doc.createTextNode(nl+tab.substring(0,tab.length()-2)));
    addParameter(res,"factory","zenvizo.util.TomcatJCAFactory",false);
    addParameter(res,"connector-location",jr.getLocation(),jr.getPrincipal()==null&&jr.getCredentials()==null);
    if(jr.getPrincipal()!=null)
      addParameter(res,"zenvizo.naming.security.principal",jr.getPrincipal(),jr.getCredentials()==null);
    if(jr.getCredentials()!=null)
      addParameter(res,"zenvizo.naming.security.credentials",jr.getCredentials(),true);
  }

  /**
   * Same merge as for EJBs, with the resource factory, connector-location and the two security
   * keys. A missing principal or credentials entry is appended only when the model's value is
   * non-null, and an appended credentials entry is marked last.
   */
  private void setRscResourceParams(Element res, JakartaRsc jr, String tab) {
    Document doc=res.getOwnerDocument();
    boolean[] isDone={false,false,false,false,false};
    Element n;
    Element v;
    Element param;
    String name=null;
    String value=null;
    for(int i=0;(param=getElement(res,"parameter",i))!=null;i++) {
      name=null;
      value=null;
      n=getElement(param,"name",0);
      name=n.getFirstChild().getNodeValue();
      v=getElement(param,"value",0);
      if(v.getFirstChild()!=null)
        value=v.getFirstChild().getNodeValue();
      if("factory".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode("zenvizo.util.TomcatJCAFactory"));
        else
          v.getFirstChild().setNodeValue("zenvizo.util.TomcatJCAFactory");
        isDone[0]=true;
      }
      else if("connector-location".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode(jr.getLocation()));
        else
          v.getFirstChild().setNodeValue(jr.getLocation());
        isDone[1]=true;
      }
      else if("zenvizo.naming.security.principal".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode(jr.getPrincipal()));
        else
          v.getFirstChild().setNodeValue(jr.getPrincipal());
        isDone[2]=true;
      }
      else if("zenvizo.naming.security.credentials".equals(name)) {
        if(v.getFirstChild()==null)
          v.appendChild(doc.createTextNode(jr.getCredentials()));
        else
          v.getFirstChild().setNodeValue(jr.getCredentials());
        isDone[3]=true;
      }
    }
    if(! isDone[0]) 
      addParameter(res,"factory","zenvizo.util.TomcatJCAFactory",false);
    if(! isDone[1]) 
      addParameter(res,"connector-location",jr.getLocation(),false);
    if(! isDone[2]&&jr.getPrincipal()!=null) 
      addParameter(res,"zenvizo.naming.security.principal",jr.getPrincipal(),false);
    if(! isDone[3]&&jr.getCredentials()!=null) 
      addParameter(res,"zenvizo.naming.security.credentials",jr.getCredentials(),true);
  }

  /**
   * Appends one parameter element holding name and value children, indented from fixed offsets
   * rather than the caller's tab. tab is a line break plus two spaces, tab2 adds two more (four),
   * and tab3 adds two more (six). Name and value each sit on a line indented six and the closing
   * tag at four. A last entry is then followed by a break indented two, where ResourceParams
   * closes, and any other entry by a break indented four for the next parameter.
   */
  private void addParameter(Element res, String name, String value, boolean last) {
    Document doc=res.getOwnerDocument();
    String tab=nl+"  ";
    StringBuffer sb=new StringBuffer(tab).append("  ");
    String tab2=sb.toString();
    String tab3=sb.append("  ").toString();
    Element parameter=doc.createElement("parameter");
    parameter.appendChild(doc.createTextNode(tab3));     
    Element x=doc.createElement("name");
    x.appendChild(doc.createTextNode(name));
    parameter.appendChild(x);     
    parameter.appendChild(doc.createTextNode(tab3));     
    x=doc.createElement("value");
    x.appendChild(doc.createTextNode(value));
    parameter.appendChild(x);     
    parameter.appendChild(doc.createTextNode(tab2));     
    res.appendChild(parameter);
    if(! last)
      res.appendChild(doc.createTextNode(tab2));
    else
      res.appendChild(doc.createTextNode(tab));
  }    

  /**
   * Returns the index-th direct child whose node name equals name, counting from zero, or null
   * when fewer matches exist. Text nodes and deeper descendants are passed over, and each call
   * rescans every child.
   */
  public Element getElement(Element parent, String name, int index) {
    NodeList list=parent.getChildNodes();
    ArrayList l=new ArrayList();
    for(int i=0;i<list.getLength();i++) {
      if(list.item(i).getNodeName().equals(name)) 
        l.add(list.item(i));
    }
    return (index<l.size())?(Element)l.get(index):null;
  }
}
