package zenvizo.transform;

import java.io.Serializable;

/**
 * A record transformer, as the recognizer hands it out for a filter key.
 */
public interface Transformer extends Serializable
{
}
