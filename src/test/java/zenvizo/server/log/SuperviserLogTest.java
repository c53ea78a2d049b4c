/*
 * Drives SuperviserLog with built events and checks the ProcessCell it finds under the key
 * "application/object name". Two calls at 1000 and 2000 give activity 2, first use 1000 and last
 * use 2000. An end carrying an error text at 3000 marks the cell in error with the first line of
 * that text. A later error-free end clears the error, and events for an unknown object change
 * nothing.
 */
package zenvizo.server.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import zenvizo.superviser.ProcessCell;

/**
 * The supervision log filling the cell of a supervised process from the log events.
 */
public class SuperviserLogTest {

    /** Calls count on the process cell, an error marks it, the next good end clears it. */
    @Test
    public void cellFilledFromEvents() {
        SuperviserLog sl = new SuperviserLog();
        ProcessCell pc = cell("shop", "ejb/order");
        // The key joins the event's "application" property and its name, as "shop" + "/" +
        // "ejb/order".
        sl.getMap().put("shop/ejb/order", pc);

        sl.logMessage(new LogMessageEvent(event("call", "shop", "ejb/order", 1000, null), this));
        sl.logMessage(new LogMessageEvent(event("call", "shop", "ejb/order", 2000, null), this));
        assertEquals(2, pc.getProcess().getActivity());
        assertEquals(1000, pc.getProcess().getFirstUse());
        assertEquals(2000, pc.getProcess().getLastUse());

        // The error text has a stack line after "\n"; only the part before the line break becomes
        // the error cause.
        sl.logMessage(new LogMessageEvent(event("end", "shop", "ejb/order", 3000, "java.lang.IllegalStateException: stock\n\tat x"), this));
        assertTrue(pc.getProcess().isInError());
        assertEquals(3000, pc.getProcess().getErrorTime());
        assertEquals("java.lang.IllegalStateException: stock", pc.getProcess().getErrorCause());
        assertTrue(pc.save().indexOf("stock") != -1);

        // An end without an error resets the error flag, and the error time goes back to 0.
        sl.logMessage(new LogMessageEvent(event("end", "shop", "ejb/order", 4000, null), this));
        assertFalse(pc.getProcess().isInError());
        assertEquals(0, pc.getProcess().getErrorTime());
    }

    /** Events of a process that is not supervised change no cell. */
    @Test
    public void unknownProcessLeavesCells() {
        SuperviserLog sl = new SuperviserLog();
        ProcessCell pc = cell("shop", "ejb/order");
        sl.getMap().put("shop/ejb/order", pc);

        // The key "shop/ejb/unknown" has no map entry, so both events leave the only cell
        // untouched.
        sl.logMessage(new LogMessageEvent(event("call", "shop", "ejb/unknown", 1000, null), this));
        sl.logMessage(new LogMessageEvent(event("end", "shop", "ejb/unknown", 2000, "java.lang.Error: x"), this));
        assertEquals(0, pc.getProcess().getActivity());
        assertFalse(pc.getProcess().isInError());
    }

    static ProcessCell cell(String app, String jndi) {
        ProcessCell pc = new ProcessCell();
        pc.setName(app + "/" + jndi);
        pc.setApplicationName(app);
        pc.getProcess().setName(jndi);
        pc.getProcess().setJndiName(jndi);
        pc.getProcess().setType(2);
        return pc;
    }

    static LogEvent event(String name, String app, String object, long time, String error) {
        LogEvent le = new LogEvent();
        le.setEventName(name);
        // Any error text makes the level "error"; otherwise it is "info".
        le.setEventLevel(error == null ? "info" : "error");
        le.setName(object);
        le.setTime(time);
        le.put("application", app);
        if (error != null)
            le.put("error", error);
        return le;
    }
}
