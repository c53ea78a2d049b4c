/*
 * Before each JSF lifecycle phase, logs the phase; just before rendering the response, it resolves
 * the contextBacker bean and has it process the pending submit. The submit is therefore handled
 * after the earlier phases have updated the model, and before the view is drawn.
 */
package zenvizo.server.system.bpm.backer;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseEvent;
import javax.faces.event.PhaseId;
import javax.faces.event.PhaseListener;

public class BpmPhaseListener implements PhaseListener
{
  /**
   * ANY_PHASE makes JSF call both hooks around every phase, which is why beforePhase filters on
   * RENDER_RESPONSE itself.
   */
  PhaseId id=PhaseId.ANY_PHASE;

  public void afterPhase(PhaseEvent event) 
  {
  }

  public void beforePhase(PhaseEvent event) 
  {
    System.err.println("PHASE-BEFORE "+event.getPhaseId());

    if (!event.getPhaseId().equals(PhaseId.RENDER_RESPONSE)) return;
    FacesContext facesContext = event.getFacesContext();

    // Resolve contextBacker
    ContextBacker ctx = (ContextBacker) facesContext.getApplication()
                      .getVariableResolver()
                      .resolveVariable(facesContext,"contextBacker");

    if (ctx != null)
    {
      ctx.processSubmit();
    }
  }

  public PhaseId getPhaseId()
  {
    return id;
  }
}
