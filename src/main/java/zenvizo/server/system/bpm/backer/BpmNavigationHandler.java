/*
 * Logs each navigation and passes its outcome to setOutcome of the bean resolved as
 * "contextBacker" before the MyFaces default handler navigates. When that variable resolves to
 * null, the outcome is not passed on.
 */
package zenvizo.server.system.bpm.backer;

import javax.faces.context.FacesContext;

import org.apache.myfaces.application.NavigationHandlerImpl;

public class BpmNavigationHandler
  extends NavigationHandlerImpl {

  public void handleNavigation(FacesContext facesContext, String fromAction, String outcome) {
    System.err.println("HANDLE-NAVIGATION from "+fromAction+" outcome "+outcome);
    ContextBacker ctx = (ContextBacker)facesContext.getApplication().getVariableResolver().resolveVariable(facesContext, "contextBacker");
    if (ctx != null) {
      ctx.setOutcome(outcome);
    }
    super.handleNavigation(facesContext, fromAction, outcome);
  }

}
