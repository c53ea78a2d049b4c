/*
 * Abstract base for managed resources, adding only a constructor.
 */
package zenvizo.server.management;

public abstract class J2EEResource extends StateManagement
{
  public J2EEResource(MObjectRegistration mor)
  {
    super(mor);
  }
}
