package zenvizo.process.bpel;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A scope of a business process with its alerts and reporters; scopes may be nested.
 */
public class Scope
{
    List alerts = new ArrayList();
    List scopes = new ArrayList();
    Reporter reporter;

    void load(Element e)
    {
        List l = Process.children(e, "alert");
        for (int i = 0; i < l.size(); i++)
        {
            Element a = (Element) l.get(i);
            alerts.add(new Alert(Process.attribute(a, "name"), Process.attribute(a, "cause-name")));
        }
        l = Process.children(e, "reporter");
        for (int i = 0; i < l.size(); i++)
        {
            Element r = (Element) l.get(i);
            Reporter rep = new Reporter(Process.attribute(r, "name"), Process.attribute(r, "fire-type"));
            alerts.add(rep);
            if (reporter == null)
                reporter = rep;
        }
        l = Process.children(e, "scope");
        for (int i = 0; i < l.size(); i++)
        {
            Scope s = new Scope();
            s.load((Element) l.get(i));
            scopes.add(s);
        }
    }

    // Tell whether this scope or a nested one has an alert
    //
    public boolean hasAlert()
    {
        for (int i = 0; i < alerts.size(); i++)
        {
            if (alerts.get(i) instanceof Alert)
                return true;
        }
        for (int i = 0; i < scopes.size(); i++)
        {
            if (((Scope) scopes.get(i)).hasAlert())
                return true;
        }
        return false;
    }

    // First reporter of this scope or of a nested one, null when there is none
    //
    public Reporter getReporter()
    {
        if (reporter != null)
            return reporter;
        for (int i = 0; i < scopes.size(); i++)
        {
            Reporter r = ((Scope) scopes.get(i)).getReporter();
            if (r != null)
                return r;
        }
        return null;
    }

    // Add the alerts and reporters of this scope and of the nested ones to the list
    //
    public void getAlerts(List list)
    {
        list.addAll(alerts);
        for (int i = 0; i < scopes.size(); i++)
            ((Scope) scopes.get(i)).getAlerts(list);
    }
}
