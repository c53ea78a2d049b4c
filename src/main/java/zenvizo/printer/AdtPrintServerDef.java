package zenvizo.printer;

/**
 * A copy of the print server definition for the administration tool.
 */
public class AdtPrintServerDef extends PrintServerDef implements PrintServerConf {

    static final long serialVersionUID = -3346585604770612839L;

    public AdtPrintServerDef() {
    }
}
