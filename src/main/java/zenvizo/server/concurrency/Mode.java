package zenvizo.server.concurrency;

/**
 * The mode in which a {@link Lock} is held.
 */
public class Mode
{
}
