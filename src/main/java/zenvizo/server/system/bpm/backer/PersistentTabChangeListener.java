/*
 * When the tabbed pane switches tabs, the new tab index is written back through the component's
 * selectedIndex value binding, so the bound model property remembers the chosen tab across
 * requests.
 */
package zenvizo.server.system.bpm.backer;

import javax.faces.component.UIComponent;
import javax.faces.context.FacesContext;
import javax.faces.el.ValueBinding;
import javax.faces.event.AbortProcessingException;

import org.apache.myfaces.custom.tabbedpane.TabChangeEvent;
import org.apache.myfaces.custom.tabbedpane.TabChangeListener;

/**
 * Tab change listener that stores the newly selected tab index in the
 * component's "selectedIndex" value binding.
 *
 */
public class PersistentTabChangeListener implements TabChangeListener {

  public PersistentTabChangeListener() {
    System.err.println("NEW TAB LISTENER ");
  }

    public void processTabChange(TabChangeEvent tabChangeEvent) throws AbortProcessingException {

        UIComponent component = tabChangeEvent.getComponent();
        ValueBinding vb = component.getValueBinding("selectedIndex");
    System.err.println("TAB LISTENER "+vb);
        FacesContext facesContext = FacesContext.getCurrentInstance();
        // With no binding, or a read-only one, the change is silently not stored.
        if (vb != null && !vb.isReadOnly(facesContext)) {
            // setValue takes an Object, so the int index is boxed.
            vb.setValue(facesContext, new Integer(tabChangeEvent.getNewTabIndex()));
        }
    }
}
