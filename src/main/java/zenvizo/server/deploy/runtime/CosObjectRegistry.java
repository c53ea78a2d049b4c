package zenvizo.server.deploy.runtime;

/**
 * Object registry of type 'cos'.
 */
public class CosObjectRegistry extends ObjectRegistry {

    static final long serialVersionUID = -8295492957269032972L;

    /**
     * The type is fixed by the constructor, as in the other registry subclasses.
     */
    public CosObjectRegistry() {
	type = "cos";
    }
}
