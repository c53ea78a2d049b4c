package zenvizo.superviser;

/**
 * An ERP connector called by a process; its JNDI name is the method called.
 */
public class ErpCell extends JavaCell {
}
