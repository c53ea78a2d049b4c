package zenvizo.server.security;

/**
 * A factory class for security delegation objects.
 */
public class DelegateSec
{

  /**
   * Create an ZenvizoPrincipals delegate.
   */
  public static ZenvizoPrincipals createZenvizoPrincipals()
  {
    return new ZenvizoPrincipals();
  }

}
