/*
 * Decides for each log event whether a log writes it, by testing it against filters made of
 * property conditions. setFilters stores the filters, with sufficient ones moved to the end, and
 * turns on include mode if any filter is of type include. checkFilters then reads that list and
 * the include flag for each event. The concrete logs write, start and stop, and call checkFilters
 * before writing.
 */
package zenvizo.server.log;

import java.util.ArrayList;

import zenvizo.server.deploy.ConfigProperty;
import zenvizo.server.deploy.runtime.LogEventFilter;

/**
 * This is the base class of every ZenviZo log. It arranges the filters that
 * decide which events this log writes. Filtering is based on event
 * characteristics, and multiple properties can be checked within the same filter.
 * The following principles apply when several filters are set:
 * <ul>
 * <li>Include and exclude filters can be mixed.
 * <li>If any filter is of type include, the log works in include mode
 * <li>Sufficient filters are evaluated after the others
 * </ul>
 */
abstract
public class AbstractLog implements LogMessageListener
{

    /**
     * Match kinds are chosen from a property's type string. Any type other than equals, regexp,
     * null or starts-with falls back to MATCH_CONTAINS.
     */
    private static final int MATCH_EQUALS = 1;
    private static final int MATCH_CONTAINS = 2;
    private static final int MATCH_REGEXP = 3;
    private static final int MATCH_NULL = 4;
    private static final int MATCH_STARTS_WITH = 5;
    /**
     * Filters in evaluation order, as built by setFilters: regular filters first, then sufficient
     * ones, each group in its given order. Null lets every event pass.
     */
    LogEventFilter filters[];
    /**
     * True once any filter given to setFilters has type include; setFilters never sets it back to
     * false. It decides whether a match lets an event in or keeps it out.
     */
    private boolean include;
    /**
     * Indexed by the MATCH_ constants, so entry 0 stands for no match kind.
     */
    private static String[] matchTypeStr =
    {
        "none", "MATCH_EQUALS", "MATCH_CONTAINS", "MATCH_REGEXP", "MATCH_NULL", "MATCH_STARTS_WITH"
    };
    String name;
    boolean laconic, traceErrors;

    /**
     * Perform filtering
     *
     * @param rec the received log record
     * @return true if the record passes the filters
     */
    public boolean checkFilters(LogEvent rec)
    {
        if (filters == null)
        {
            return true;
        }
        // If no filter is auto-enabled, filtering is off and every event passes.
        boolean found = false;
        for (int i = 0; i < filters.length; i++)
        {
            if (filters[i].getAutoEnable())
            {
                found = true;
                break;
            }
        }
        if (found == false)
        {
            return true;
        }

        boolean matches = false;
        for (int i = 0; i < filters.length; i++)
        {
            if (filters[i].getAutoEnable() == false)
            {
                continue;
            }
            // With checkAll false, one matching property is enough; with checkAll true, every
            // property must match.
            boolean any = filters[i].getCheckAll() == false;
            ConfigProperty cp[] = filters[i].getConfigProperty();
            if (cp == null)
            {
                continue;
            }
            for (int j = 0; j < cp.length; j++)
            {
                String label = cp[j].getConfigPropertyName();
                String cond = (String) cp[j].getConfigPropertyValue();
                String type = cp[j].getConfigPropertyType();
                int matchType = MATCH_CONTAINS;

                if ("equals".equals(type))
                {
                    matchType = MATCH_EQUALS;
                }
                else if ("regexp".equals(type))
                {
                    matchType = MATCH_REGEXP;
                }
                else if ("null".equals(type))
                {
                    matchType = MATCH_NULL;
                }
                else if ("starts-with".equals(type))
                {
                    matchType = MATCH_STARTS_WITH;
                }
                // A property with no condition value is skipped, except for the null kind, which
                // needs none.
                if (cond == null || cond.length() == 0)
                {
                    if (matchType != MATCH_NULL)
                    {
                        continue;
                    }
                }
                String val = null;

                // Known labels map to LogEvent getters. sess-head becomes the string true or false
                // so it compares like the others.
                if ("event-name".equals(label))
                {
                    val = rec.getEventName();
                }
                else if ("event-level".equals(label))
                {
                    val = rec.getEventLevel();
                }
                else if ("event-module".equals(label))
                {
                    val = rec.getEventModule();
                }
                else if ("name".equals(label))
                {
                    val = rec.getName();
                }
                else if ("message".equals(label))
                {
                    val = rec.getMessage();
                }
                else if ("thread".equals(label))
                {
                    val = rec.getThread();
                }
                else if ("id".equals(label))
                {
                    val = rec.getId();
                }
                else if ("sess-head".equals(label))
                {
                    if (rec.isSessHead())
                    {
                        val = "true";
                    }
                    else
                    {
                        val = "false";
                    }
                }
                else
                {
                    // Any other label is read as a named event attribute; a non-String value there
                    // throws ClassCastException.
                    val = (String) rec.get(label);
                }
                // An absent value matches only the null kind, and the null kind matches only an
                // absent value.
                if (val == null)
                {
                    matches = matchType == MATCH_NULL;
                }
                else if (matchType == MATCH_EQUALS)
                {
                    if (val.equals(cond))
                    {
                        matches = true;
                    }
                    else
                    {
                        matches = false;
                    }
                }
                else if (matchType == MATCH_CONTAINS)
                {
                    if (val.indexOf(cond) != -1)
                    {
                        matches = true;
                    }
                    else
                    {
                        matches = false;
                    }
                }
                else if (matchType == MATCH_STARTS_WITH)
                {
                    matches = val.startsWith(cond);
                }
                else if (matchType == MATCH_NULL)
                {
                    matches = false;
                }
                else
                {
                    // String.matches needs the pattern to match the whole value, not just a part
                    // of it.
                    matches = val.matches(cond);
                }
                // Stops at the first failing property when all must match, or at the first match
                // when any may. Example in any mode: with event-level equals ERROR and message
                // contains disk, a WARN event with message disk full fails the first test, matches
                // the second, and breaks with matches true.
                if ((matches == false && any == false) || (matches == true && any == true))
                {
                    break;
                }
            }
            // A matching sufficient filter decides at once: pass in include mode, reject in
            // exclude mode.
            if (matches && filters[i].getSufficient())
            {
                if (include)
                {
                    return true;
                }
                else
                {
                    return false;
                }
            }
            // A failing regular filter decides the other way: reject in include mode, pass in
            // exclude mode. A matching regular filter or a failing sufficient one moves on to the
            // next filter.
            if (matches == false && filters[i].getSufficient() == false)
            {
                if (include)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }

        }
        // After the last filter, the event passes only when the final matches equals include, so
        // the example above passes in include mode.
        if (matches == false && include)
        {
            return false;
        }
        if (matches && include == false)
        {
            return false;
        }
        return true;
    }

    /**
     * Set the filters
     *
     * @param lef
     */
    public void setFilters(LogEventFilter lef[])
    {
        // A null array leaves the current filters and include flag as they are.
        if (lef == null)
        {
            return;
        }
        ArrayList lst = new ArrayList();
        // put sufficient filters after the regular ones
        for (int i = 0; i < lef.length; i++)
        {
            if (lef[i].getSufficient() == false)
            {
                lst.add(lef[i]);
            }
            // One include filter puts the whole log in include mode.
            if ("include".equals(lef[i].getType()))
            {
                include = true;
            }
        }
        // The second pass appends the sufficient filters, so they are checked after all regular
        // ones.
        for (int i = 0; i < lef.length; i++)
        {
            if (lef[i].getSufficient())
            {
                lst.add(lef[i]);
            }
        }
        filters = (LogEventFilter[]) lst.toArray(new LogEventFilter[0]);
    }

    abstract
    public void logMessage(LogMessageEvent lme);

    abstract
    public void start();

    abstract
    public void stop();

    abstract
    public boolean isStopped();

    /**
     * Set the name of this log
     * 
     * @param s the name of this log
     */
    public void setName(String s)
    {
        name = s;
    }

    /**
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Set whether this log should avoid verbosity.
     * @param b true to be laconic
     */
    public void setLaconic(boolean b)
    {
        laconic = b;
    }

    public boolean getLaconic()
    {
        return laconic;
    }

    /**
     * Set whether errors should be traced.
     * @param b the trace errors flag
     */
    public void setTraceErrors(boolean b)
    {
        traceErrors = b;
    }

    public boolean getTraceErrors()
    {
        return traceErrors;
    }

    /**
     * Does nothing by default; subclasses may override it.
     */
    public void maintenance()
    {
    }
}
