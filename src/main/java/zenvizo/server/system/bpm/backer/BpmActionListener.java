/*
 * Writes the source component, its id and the phase of every JSF action event to standard error,
 * then hands the event unchanged to the MyFaces default listener.
 */
package zenvizo.server.system.bpm.backer;

import javax.faces.component.UIComponent;
import javax.faces.event.AbortProcessingException;
import javax.faces.event.ActionEvent;

import org.apache.myfaces.application.ActionListenerImpl;

public class BpmActionListener
  extends ActionListenerImpl {

  public void processAction(ActionEvent e) throws AbortProcessingException {
    UIComponent myCommand = e.getComponent();
    System.err.println("ACTION-EVENT from "+myCommand+" "+myCommand.getId()+" phase "+e.getPhaseId());
    super.processAction(e);
  }

}
