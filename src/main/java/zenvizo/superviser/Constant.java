package zenvizo.superviser;

/**
 * Constants of the supervision cells.
 */
public interface Constant {
	/** separator of the fields of a saved cell */
	char FIELD='\f';
	/** separator of the cells of a saved process */
	char CELL='\n';
}
