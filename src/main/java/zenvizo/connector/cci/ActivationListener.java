package zenvizo.connector.cci;

/**
 * Marker of the listener class an activation spec names: it is instantiated (public no-arg
 * constructor) and handed to the resource adapter with the activation.
 */
public interface ActivationListener
{
}
