/*
 * Holds the per-session UI state of a process-workflow front end built on JavaServer Faces: the
 * logged-in user, the tree navigation path, the selected activity index and the pending action.
 * processSubmit reads each request's parameters. It first calls checkRedirect to handle login
 * expiry, help and exit, then sets action, delegation and activity, hands confirmed actions to the
 * list bean of the current tab, runs checkAutoNext and finally reset. The tab (start, active,
 * history or granted) comes from finding a localized label as a "/label/" segment in navigation,
 * and that tab picks both the list bean, resolved by name through the JSF variable resolver, and
 * the page getForm returns. The is...Disabled and is...Visible getters combine the tab, the
 * selected ActivityBacker and its permission letters to drive the view.
 */
package zenvizo.server.system.bpm.backer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.faces.application.NavigationHandler;
import javax.faces.context.FacesContext;
import javax.servlet.ServletContext;

import zenvizo.convert.HTMLEscaper;
import zenvizo.process.ProcessTimeoutException;
import zenvizo.util.StringUtility;

public class ContextBacker implements Serializable 
{
	
	/**
	 * Codes returned by getActivityType and switched on by getHelpForm, getActListBacker and
	 * processSubmit; 0 stands for no navigation set and matches none of these cases.
	 */
	static final int START = 1;
	static final int ACTIVE = 2;
	static final int HISTORY = 3;
	static final int GRANTED = 4;
	
// login
	
	transient String user;
	
	/**
	 * Transient fields are not written when the session is serialized and come back as null, false
	 * or 0 after a restore, because field initializers do not run on deserialization.
	 */
	transient String password;
	
	/**
	 * Set to the current time on each successful login in getResult.
	 */
	long loginTimestamp;
	
	/**
	 * Set by a successful login and cleared by logout and finalize; while it is false,
	 * checkRedirect sends the request to the logout outcome once and then sets it.
	 */
	transient boolean notFirst = false;
	
	/**
	 * Set in processSubmit when a parameter value ends in ":procChoice" or ":roleChoice"; it then
	 * navigates to the select outcome of the current tab.
	 */
	transient boolean treeChoice;
	
	/**
	 * Message for the login page: getResult sets it on failure and empties it on success, and
	 * checkRedirect sets it on expiry.
	 */
	String reason = "";
	
	/**
	 * Tree path whose segments are compared with the localized labels below; its prefix before the
	 * first slash ("role/" or "process/") also decides getTabActive.
	 */
	String navigation;
	
	/**
	 * Delegation target taken from the userName parameter; getDelegationTarget returns the part
	 * after its last slash.
	 */
	String delegation;
	
	String execution;
	
	String task;
	
	/**
	 * Stored by setTabActive, but getTabActive derives its value from navigation instead of
	 * reading this field.
	 */
	int tabActive = 0;
	
	/**
	 * Index, as a decimal string, into the data of the current tab's list bean; null when nothing
	 * is selected.
	 */
	String activity;
	
	/**
	 * Activity id, followed by a space and the session id when the ActivityBacker has one; reset
	 * compares it to detect that the index now points at another row.
	 */
	String selectedActivityId;
	
	/**
	 * Previous selectedActivityId, kept when a selection is cleared so getTransitions can still
	 * read the session id after the space.
	 */
	String lastSelectedActivityId;
	
	String pageIndex;
	
	/**
	 * Localized tree labels loaded in the constructor; navigation is searched for "/"+label+"/" to
	 * tell the tabs apart.
	 */
	String start;
	
	String active;
	
	String history;
	
	String granted;
	
	String allAct;
	
	String rolesRoot;
	
	/**
	 * Navigation outcome from the page. outcomeChanged records that setOutcome ran during the
	 * current request; without it, checkRedirect clears the outcome.
	 */
	String outcome;
	
	/**
	 * Outcome of the previous submit; processSubmit compares against it to clear the selection
	 * when a tree click leads to a different outcome.
	 */
	String oldOutcome;
	
	/**
	 * Action keyword for the current request, such as "execute", "detail", "delegate-ok" or
	 * "action-ko"; processSubmit rebuilds it on every submit and getForm maps it to a page.
	 */
	String action;
	
	/**
	 * Attachment index as a string, parsed by getAttachment; filled from an attach_index parameter
	 * or from the key of a formAttach upload button.
	 */
	String attachment;
	
	/**
	 * currentForm and lastForm hold the two latest pages returned by getForm, so a request after
	 * the upload page can fall back to the page shown before it.
	 */
	String currentForm;
	
	String lastForm;
	
	UsersTree2Backer usersTree;
	
	/**
	 * Directory holding per-process custom JSPs, and the web application's work directory that
	 * getUserJsp copies them into; both paths end with a separator.
	 */
	String zenvizoAppsPath;
	
	String bpmWorkPath;
	
	transient UploadBacker upload;
	
	transient boolean outcomeChanged;

	/**
	 * Per-request caches filled lazily by their getters and dropped by reset at the end of
	 * processSubmit.
	 */
	transient Collection processActivities;
	
	transient List transitions;
	
	transient List executeData;
	
	transient List timers;
	
	/**
	 * Last failure from a back end call; getForm turns it into an error or expired page, and
	 * getExecutionError clears it after listing it.
	 */
	transient Throwable executionError;
	
	/**
	 * When the manual flag is false, processSubmit refuses a date less than 10 seconds ahead and
	 * sets the bad flag so the form is shown again.
	 */
	transient Date unsuspendDate;
	
	/**
	 * Initialized to true here, but after a session is restored from serialization this transient
	 * flag reads false, like undelegateManually below.
	 */
	transient boolean unsuspendManually = true;

	transient boolean badUnsuspend;
	
	transient Date undelegateDate;
	
	transient boolean undelegateManually = true;

	transient boolean badUndelegate;

	transient boolean delegateProcess;
	
	/**
	 * Purge range; processSubmit refuses a start that is not before the end, and the getters
	 * default both ends to the oldest and newest instance times.
	 */
	transient Date purgeStartDate;
	
	transient Date purgeEndDate;
	
	transient boolean badPurge;
	
	/**
	 * Name of the first mandatory attachment still without a file, set by getForm before
	 * execution; autoExecute holds the activity index to run once that file is uploaded.
	 */
	transient String mandatoryAttachments;
	
	transient String autoExecute;
	
	/**
	 * ActivityBacker just started or executed whose getAutoNext was true; checkAutoNext selects
	 * its next step in the active list and then clears it.
	 */
	transient ActivityBacker autoNext; 
	
	/**
	 * validated is set when execute succeeds. isLastExec marks that the execute form was the last
	 * page built, so getForm reopens it on the active tab until a menu action or tree choice
	 * clears the flag.
	 */
	transient boolean validated = false;
	
	transient boolean isLastExec = false;
	
	/**
	 * Comment typed on the confirm, delegate or suspend forms; cleared each time getForm opens one
	 * of them.
	 */
	transient String confirmComment;
	
	/**
	 * Tree labels come from the message bundle in the view locale. Navigation is matched against
	 * "/"+label+"/", so they must equal the path segments of the tree. A current FacesContext with
	 * a view root and the "zenvizo.base" property are required.
	 */
	public ContextBacker()
	{
		FacesContext fc = FacesContext.getCurrentInstance();
		start = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "treeStart",fc.getViewRoot().getLocale());
		active = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "treeActive",fc.getViewRoot().getLocale());
		history = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "treeHistory",fc.getViewRoot().getLocale());
		granted = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "treeGranted",fc.getViewRoot().getLocale());
		allAct = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "treeAll",fc.getViewRoot().getLocale());
		rolesRoot = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "treeRolesRoot",fc.getViewRoot().getLocale());
		// zenvizo.base is read once here, so changing the property later does not move the custom
		// JSP directory for this session.
		zenvizoAppsPath = System.getProperty("zenvizo.base")+ File.separator + "apps" + File.separator;
		ServletContext sctx = (ServletContext)fc.getExternalContext().getContext();        
		// getRealPath("") gives the file system root of the web application; getUserJsp places
		// copied pages under its work folder and returns them as /work/... paths.
		bpmWorkPath = sctx.getRealPath("") + File.separator + "work" + File.separator;
	}

	public void setNavigation(String val) { navigation = val; }
	
	public String getNavigation() { return navigation; }
	
	/**
	 * Drops everything up to and including the first slash, e.g. "process/Start/Orders" gives
	 * "Start/Orders"; with no slash indexOf returns -1 and the whole string is returned.
	 */
	public String getNavigationPath()
	{
		if ( navigation != null )
		{
			int slash = navigation.indexOf("/");
			return navigation.substring(slash+1);
		}
		else
			return navigation;
	}
	
	public String getDelegation() { return delegation; }
	
	/**
	 * Keeps only the text after the last slash, e.g. "roles/group/member" gives "member"; a value
	 * without a slash comes back whole.
	 */
	public String getDelegationTarget()
	{
		if ( delegation != null )
		{
			int slash = delegation.lastIndexOf("/");
			return delegation.substring(slash+1);
		}
		else
			return null;
	}
	
	/**
	 * Defaults lazily to 24 hours from now (24*3600*1000 ms) so the form opens with a future date;
	 * processSubmit nulls it after a valid delegate choice to get a fresh default.
	 */
	public Date getUndelegateDate() 
	{ 
		if ( undelegateDate == null )
			undelegateDate = new Date(System.currentTimeMillis()+24*3600*1000);
		return undelegateDate; 
	}
	
	public void setUndelegateDate(Date val) { undelegateDate = val; }
	
	public boolean getUndelegateManually() { return undelegateManually; }
	
	public void setUndelegateManually(boolean val) { undelegateManually = val; }

	public boolean isBadUndelegate() { return badUndelegate; }
	
	public void setDelegateProcess(boolean how) { delegateProcess = how; }
	
	public boolean getDelegateProcess() { return delegateProcess; }

	public boolean isLogoutDisabled() { return false; }

	/**
	 * Delete is offered only on the history tab for a selected activity with the M permission
	 * letter, and not while the back end reports process state 3, 4 or 6; any back end error
	 * disables it.
	 */
	public boolean isDeleteDisabled()
	{
		if ( navigation == null || activity == null || navigation.indexOf("/" + history + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		String perm = ab.getPermissions();
		if ( perm.indexOf("M") == -1 )
			return true;
		try {
			int state = getBackEnd().getProcessState(ab.getProcess(),ab.getSessid());
			if ( state == 3 || state == 4 || state == 6 )
				return true;
			return false;
		}
		catch ( Exception x) { x.printStackTrace(); }
		return true;
	}

	/**
	 * Purge needs the granted tab, a selection with M, and a nonzero result from getProcessCount
	 * over the span 0 to now with the last argument true; getFinishedSessCount makes the same
	 * call.
	 */
	public boolean isPurgeDisabled()
	{
		if ( navigation == null || activity == null || navigation.indexOf("/" + granted + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		String perm = ab.getPermissions();
		if ( perm.indexOf("M") == -1 )
			return true;
		try {
			if ( getBackEnd().getProcessCount(ab.getProcess(),ab.getProcessVersion(),0,System.currentTimeMillis(),true) != 0 )
				return false;
		}
		catch ( Exception x) { x.printStackTrace(); }
		return true;
	}

	/**
	 * Reserve needs the active tab and an unreserved, unsuspended activity with E; unreserve below
	 * needs a reserved, unsuspended one and checks no permission letter.
	 */
	public boolean isReserveDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + active + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || ab.getReserved() || ab.getSuspended() )
			return true;
		String perm = ab.getPermissions();
		if ( perm.indexOf("E") == -1 )
			return true;
		return false;
	}

	public boolean isUnreserveDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + active + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || (ab.getReserved() == false) || ab.getSuspended() )
			return true;
		return false;
	}
	
	/**
	 * On the active tab, execution also needs the activity to be reserved first, then E.
	 */
	public boolean isExecuteDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + active + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || ab.getSuspended() ) 
			return true;
		if ( navigation.indexOf("/" + active + "/") != -1 && ab.getReserved() == false )
			return true;
		String perm = ab.getPermissions();
		if ( perm.indexOf("E") == -1 )
			return true;
		return false;
	}

	/**
	 * Start needs the start tab, an unsuspended activity and E; the reservation test below matters
	 * only if navigation also contains the active label.
	 */
	public boolean isStartDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + start + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || ab.getSuspended() ) 
			return true;
		if ( navigation.indexOf("/" + active + "/") != -1 && ab.getReserved() == false )
			return true;
		String perm = ab.getPermissions();
		if ( perm.indexOf("E") == -1 )
			return true;
		return false;
	}

	/**
	 * Timers can be edited only on the active tab with M, and only when the back end reports
	 * timers for the process.
	 */
	public boolean isSetTimersDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + active + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if (  ab == null)
			return true;
		String perm = ab.getPermissions();
		if ( perm.indexOf("M") == -1 )
			return true;
		if ( ! getBackEnd().hasTimers(ab.getProcess()) )
			return true;
		return false;
	}

	/**
	 * Suspend is allowed on the active or granted tab for an activity that is neither suspended
	 * nor delegated and has M; unsuspend below instead requires it to be suspended.
	 */
	public boolean isSuspendDisabled()
	{
		if ( navigation == null || 
			(navigation.indexOf("/" + active + "/") == -1 &&
			 navigation.indexOf("/" + granted + "/") == -1) )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || ab.getSuspended() || ab.getDelegation() != null )
			return true;

		String perm = getActivityBacker().getPermissions();
		if ( perm.indexOf("M") == -1 )
			return true;
		return false;
	}

	public boolean isUnsuspendDisabled()
	{
		if ( navigation == null ||
			(navigation.indexOf("/" + active + "/") == -1 &&
			 navigation.indexOf("/" + granted + "/") == -1) )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || ab.getSuspended() == false )
			return true;
		String perm = getActivityBacker().getPermissions();
		if ( perm.indexOf("M") == -1 )
			return true;
		return false;
	}
	
	/**
	 * Abort on the active tab needs M, unless the current user is the activity's initiator.
	 */
	public boolean isAbortDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + active + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null )
			return true;
		String perm = ab.getPermissions();
		if ( perm.indexOf("M") == -1 && ab.getInitiator() == false )
			return true;
		return false;
	}

	/**
	 * The history view is hidden on the start and granted tabs and needs a selection; the detail
	 * view below only needs a selection.
	 */
	public boolean isHistoryDisabled() 
	{ 
		if ( navigation == null || navigation.indexOf("/" + start + "/") != -1 
		  || navigation.indexOf("/" + granted + "/") != -1 
		  || activity == null )
			return true;
		return false;
	}

	public boolean isDetailDisabled() 
	{ 
		if ( navigation == null || activity == null )
			return true;
		return false;
	}

	/**
	 * Delegation requires an activity that is not reserved, not suspended and not already
	 * delegated, and either the D or the M letter.
	 */
	public boolean isDelegateDisabled()
	{
		if ( navigation == null ||
			(navigation.indexOf("/" + active + "/") == -1 &&
			 navigation.indexOf("/" + granted + "/") == -1) )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || (ab.getReserved() || ab.getSuspended() || ab.getDelegation() != null) )
			return true;
		String perm = ab.getPermissions();
		if ( perm.indexOf("D") == -1 && perm.indexOf("M") == -1 )
			return true;
		return false;
	}

	/**
	 * Undelegate is the reverse on the granted tab: the activity must carry a delegation, must not
	 * be suspended, and needs D or M.
	 */
	public boolean isUnDelegateDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + granted + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null || (ab.getSuspended() || ab.getDelegation() == null) )
			return true;
		String perm = ab.getPermissions();
		if ( perm.indexOf("D") == -1 && perm.indexOf("M") == -1 )
			return true;
		return false;
	}

	/**
	 * Enabled only when at least two rows of the current list share the selected activity's
	 * process name and version, are delegated and unsuspended, and have D or M; e.g. one matching
	 * row gives count 1 and disables it. A failure to load the list disables it too.
	 */
	public boolean isUnDelegateAllDisabled()
	{
		if ( navigation == null || navigation.indexOf("/" + granted + "/") == -1 )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( ab == null)
			return true;
		String pn = ab.getProcess();
		int pv = ab.getProcessVersion();
		FacesContext fContext = FacesContext.getCurrentInstance();
		String beanName = getActListBacker();
		List<ActivityBacker> list;
		try {
			ActListBacker actList = (ActListBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, beanName);
			list = actList.getData();
		}	
		catch ( Exception x) { return true; }
		int sz = list.size();
		int count = 0;
		for ( int i=0; i < sz; ++i )
		{
			ActivityBacker cur = list.get(i);
			if ( cur.getProcess().equals(pn) && cur.getProcessVersion() == pv )
			{
				if ( cur.getSuspended() || cur.getDelegation() == null )
					continue;
				String perm = cur.getPermissions();
				if ( perm.indexOf("D") != -1 || perm.indexOf("M") != -1 )
					++count;
			}
		}
		if ( count <= 1 )
			return true;
		return false;
	}

	/**
	 * On the active tab attachments need a reserved activity that has mandatory attachments or
	 * allows them; on the history tab they need attachments present; both cases also need E or V.
	 */
	public boolean isAttachmentsDisabled() 
	{ 
		if ( navigation == null 
		  || navigation.indexOf("/" + start + "/") != -1 
		  || navigation.indexOf("/" + granted + "/") != -1 
		  || activity == null )
			return true;
		ActivityBacker ab = getActivityBacker();
		if ( navigation.indexOf("/" + active + "/") != -1 )
		{	
			if ( ab == null || ! ab.getReserved() )
				return true;
			if ( ab.getMandatoryAttachmentsNumber() == 0 && ! ab.getAreAttachmentsAllowed() )
				return true;
			String perm = ab.getPermissions();
			if ( perm.indexOf("E") == -1 && perm.indexOf("V") == -1 )
				return true;
		}
		else if ( navigation.indexOf("/" + history + "/") != -1 )
		{
			if ( ab == null || ! ab.getAttachmentsPresent() )
				return true;
			String perm = ab.getPermissions();
			if ( perm.indexOf("E") == -1 && perm.indexOf("V") == -1 )
				return true;
		}
		return false;
	}

	/**
	 * The values view is limited to the history tab with a selection and E or V.
	 */
	public boolean isValuesDisabled()
	{
		if ( navigation == null || activity == null || navigation.indexOf("/" + history + "/") == -1 )
			return true;
		String perm = getActivityBacker().getPermissions();
		if ( perm.indexOf("E") == -1 && perm.indexOf("V") == -1 )
			return true;
		return false;
	}

	/**
	 * Switching user also forgets navigation, selection and the previous outcome, so pages from
	 * another user's session are not reused.
	 */
	public void setUser(String val) { user = val; navigation = null; activity = null; selectedActivityId = null; lastSelectedActivityId = null; oldOutcome = null; }
	
	public String getUser() { return user; }

	public void setPassword(String val) { password = val; }
	
	public String getPassword() { return password; }
	
	/**
	 * Resultats possibles : "failure" et "success"
	 */
	public String getResult()
	{
		// authenticate reports refusal by throwing; any exception it raises leads to the failure
		// branch below.
		if ( user != null )
		{
			try { 
				getBackEnd().authenticate(user,password); 
				reason = "";
				loginTimestamp = System.currentTimeMillis();
				notFirst = true;
				return "success"; 
			}
			catch ( Exception x ) { x.printStackTrace(); }
		}
		FacesContext fc = FacesContext.getCurrentInstance();
		// The message takes the user name as a parameter, so it is built before user is cleared
		// below.
		reason = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "loginUnknown",user,fc.getViewRoot().getLocale());
		// The refused user is dropped, as the pages only check that a user is set
		user = null;
		return "failure";
	}
	
	/**
	 * Clears the credentials and selection and resets notFirst, then returns the logout navigation
	 * outcome.
	 */
	public String logout()
	{
		password = null;
		navigation = null;
		activity = null;
		selectedActivityId = null;
		lastSelectedActivityId = null;
		notFirst = false;
		user = null;
		return "logout";
	}
	
	public String help()
	{
		return "help";
	}
	
	void setReason(String r) { reason = r; }

	public String getReason() { return reason; }
	
	public void setTabActive(int val) { tabActive = val; }
	
	/**
	 * Tab index: 1 for a "process/" path, 0 for "role/" or anything else, ignoring the value
	 * stored by setTabActive.
	 */
	public int getTabActive()
	{
		if ( navigation == null || navigation.startsWith("role/") )
			return 0;
		else if ( navigation.startsWith("process/") )
			return 1;
		else
			return 0;
	}
	
	/**
	 * Accepts only a decimal index: the trial parse throws for anything else, which falls through
	 * to clearing. A valid index that no longer resolves to an ActivityBacker becomes an
	 * action-ko; a good one records its id and session so reset can compare them later.
	 */
	public void setActivity(String val)
	{ 
System.err.println("ACTIVITY [" + val + "]" + " old " + activity);
		if ( val != null )
		{
			try {
				Integer.parseInt(val);
				activity = val;
				ActivityBacker ab = getActivityBacker();
				if ( ab == null )
				{
					activity = null;
					lastSelectedActivityId = selectedActivityId;
					selectedActivityId = null;
					action = "action-ko";
				}
				else
				{
 					StringBuilder sb = new StringBuilder(ab.getActivityId());
					if ( ab.getSessid() != null )
						sb.append(' ').append(ab.getSessid());
					selectedActivityId = sb.toString(); 
				}
				return;
			}
			catch ( Exception x ) { x.printStackTrace(); }
		}
		// For null or unparsable input, the previous id moves to lastSelectedActivityId, where
		// getTransitions can still find its session.
		lastSelectedActivityId = selectedActivityId;
		activity = null;
		selectedActivityId = null;
	}

	public String getActivity() { return activity; }
	
	/**
	 * Checks labels in the order start, active, history; a navigation that contains none of them
	 * counts as GRANTED. E.g. "process/<start label>/x" gives START, and null gives 0.
	 */
	public int getActivityType() 
	{ 
		if ( navigation == null )
			return 0;
		if ( navigation.indexOf("/" + start + "/") != -1 )
			return START;
		if ( navigation.indexOf("/" + active + "/") != -1 )
			return ACTIVE;
		if ( navigation.indexOf("/" + history + "/") != -1 )
			return HISTORY;
		return GRANTED;
	}
	
	/**
	 * Marks the outcome as set in this request, so the next checkRedirect keeps it instead of
	 * clearing it.
	 */
	public void setOutcome(String o)
	{
System.err.println("SET-OUTCOME " + o);
		if ( o != null )
		{
			outcome = new String(o);
			outcomeChanged = true;
		}
		else
			outcome = null; 
	}
	
	public String getOutcome() { return outcome; } 

	public void setPageIndex(String val)
	{
System.err.println("PAGE-INDEX " + val + " old " + pageIndex);
		pageIndex = val;
	}

	public String getPageIndex() { return pageIndex; }

	
	/**
	 * Turns the activity index into an ActivityBacker by resolving the current tab's list bean and
	 * asking it for that row; an unparsable index clears activity and yields null.
	 */
	public ActivityBacker getActivityBacker()
	{
		if ( navigation == null || activity == null )
			return null;
		int idx = -1;
		try {
			idx = Integer.parseInt(activity);
		}
		catch ( Exception x ) { activity = null; };
		if ( idx == -1 )
			return null;
		FacesContext fContext = FacesContext.getCurrentInstance();
		String beanName = getActListBacker();
		ActListBacker list = (ActListBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, beanName);
		return list.getActivityBacker(idx);
	}
	
	/**
	 * Loads the history at most once per request, by session id taken from the current selection
	 * or else from the text after the space in lastSelectedActivityId. A null result is not
	 * cached, so later calls retry. SQL errors are rethrown as IllegalStateException with the
	 * original as cause.
	 */
	public List getTransitions()
	{
		if ( transitions == null )
		{
			BackEnd backEnd = getBackEnd();
			try { 
				ActivityBacker ab = getActivityBacker(); 
				String sess = null;
				if ( ab != null )
					sess = ab.getSessid();
				else if ( lastSelectedActivityId != null )
				{
					int sep = lastSelectedActivityId.indexOf(" ");
					if ( sep != -1 )
						sess = lastSelectedActivityId.substring(sep+1);
				}
				if ( sess == null )
					return null;
				transitions = (List)backEnd.getHistory(sess); 
			} 
			catch ( SQLException sex ) 
			{  
				IllegalStateException ix = new IllegalStateException(sex.toString()); 
				ix.initCause(sex);
				throw ix; 
			}
		}
		return transitions;
	}
	
	/**
	 * Created on first use and, since the field is not transient, kept with the session.
	 */
	public UsersTree2Backer getUsersTree() { if ( usersTree == null ) usersTree = new UsersTree2Backer(); return usersTree; }

	/**
	 * The InitVisible getters show a tab's default page when no detail, history or attachment view
	 * is chosen; the Visible getters below require a selected activity and the matching action.
	 */
	public boolean isStartInitVisible() 
	{ 
		if ( getActivityType() == START && ! isStartDetailVisible() )
			return true;
		else
			return false; 
	}

	public boolean isActInitVisible() 
	{ 
		if ( getActivityType() == ACTIVE && ! isActDetailVisible() && ! isActHistVisible() && ! isActAttachVisible() )
			return true;
		else
			return false; 
	}

	public boolean isHistInitVisible() 
	{ 
		if ( getActivityType() == HISTORY && ! isHistDetailVisible() && ! isHistHistVisible() && ! isHistAttachVisible() )
			return true;
		else
			return false; 
	}

	public boolean isGrantedInitVisible() 
	{ 
		if ( getActivityType() == GRANTED && ! isGrantedDetailVisible() )
			return true;
		else
			return false; 
	}
	
	public boolean isStartDetailVisible()
	{
		if ( getActivityType() == START && activity != null && "detail".equals(getAction()) )
			return true;
		else
			return false;
	}

	public boolean isActDetailVisible() 
	{ 
		if ( getActivityType() == ACTIVE && activity != null && "detail".equals(getAction()) )
			return true;
		else
			return false; 
	}

	public boolean isHistDetailVisible() 
	{ 
		if ( getActivityType() == HISTORY && activity != null && "detail".equals(getAction()) )
			return true;
		else
			return false; 
	}

	public boolean isGrantedDetailVisible() 
	{ 
		if ( getActivityType() == GRANTED && activity != null && "detail".equals(getAction()) )
			return true;
		else
			return false; 
	}

	public boolean isActHistVisible() 
	{ 
		if ( getActivityType() == ACTIVE && activity != null && "history".equals(getAction()) )
			return true;
		else
			return false; 
	}

	public boolean isActAttachVisible() 
	{ 
		// The attachment view also opens when outcome is "upload", in addition to the attachments
		// action.
		if ( getActivityType() == ACTIVE && activity != null && ("attachments".equals(getAction()) || "upload".equals(outcome)) )
			return true;
		else
			return false; 
	}
	
	public boolean isHistAttachVisible() 
	{ 
		if ( getActivityType() == HISTORY && activity != null && "attachments".equals(getAction()) )
			return true;
		else
			return false; 
	}

	public boolean isHistHistVisible() 
	{ 
		if ( getActivityType() == HISTORY && activity != null && "history".equals(getAction()) )
			return true;
		else
			return false; 
	}

	/**
	 * Returns no action once user is null, so nothing action-dependent is shown after logout or an
	 * expired login.
	 */
	public String getAction() 
	{  
		if ( getUser() == null )
			return null;
		return action; 
	} 
	
	/**
	 * E.g. action "abort" gives "abort-ok"; with no action the concatenation gives "null-ok".
	 */
	public String getConfirmAction() { return getAction() + "-ok"; }

	/**
	 * Runs at the start of processSubmit and returns true once it has navigated, so the caller
	 * stops. It drops an outcome not set in this request, sends the first request of a session to
	 * logout, scans a logged-in user's parameters for help or exit buttons, and with no user shows
	 * the expired-login message unless a login has just failed.
	 */
	boolean checkRedirect(FacesContext fc)
	{
// debug
System.err.println("CHECK-REDIRECT usr " + user + " notFirst " + notFirst + " outcomeChanged " + outcomeChanged + " outcome " + outcome);
// debug
		if ( outcomeChanged == false )
			outcome = null;
		// Cleared here so the next request must call setOutcome again to keep its outcome.
		outcomeChanged = false;
		if ( ! notFirst )
		{
			notFirst = true;
			NavigationHandler navigator = fc.getApplication().getNavigationHandler();
			// renderResponse skips the remaining lifecycle phases and renders the page chosen by
			// this navigation.
			navigator.handleNavigation(fc,null,"logout");
			fc.renderResponse();
			return true;
		}
		String redirect = null;
		if ( user != null )
		{
			Map params = fc.getExternalContext().getRequestParameterMap();
			Iterator it = params.entrySet().iterator();
			while ( it.hasNext() )
			{
				Map.Entry ent = (Map.Entry)it.next();
				String key = (String)ent.getKey();
				// A value of general or context picks the help page; any other value stops the
				// scan without a redirect.
				if ( "helpForm:whichhelp".equals(key) )
				{
					if ( "general".equals(ent.getValue()) )
						redirect = "general-help";
					else if ( "context".equals(ent.getValue()) )
						redirect = "context-help";
					break;
				}
				else if ( key.startsWith("form4head:exit.") )
				{
					logout();
					redirect = "logout";
					break;
				}
			}
		}
		else
		{
			// A failed login of this request has set the reason. Returning true without
			// navigating keeps that message instead of replacing it with the expired-login text.
			if ( reason != null && reason.length() > 0 && "failure".equals(outcome) )
				return true;
			String why = Utils.getMessageResourceString(fc.getApplication().getMessageBundle(), "loginExpired",fc.getViewRoot().getLocale());
			setReason(why);
			// Clearing the selection also copies it into lastSelectedActivityId.
			setActivity(null);
			redirect = "failure";
		}
		if ( redirect != null )
		{
System.err.println("REDIRECT OUTCOME " + redirect);
			NavigationHandler navigator = fc.getApplication().getNavigationHandler();
			navigator.handleNavigation(fc,null,redirect);
			fc.renderResponse();
			return true;
		}
System.err.println("REDIRECT OUTCOME null");
		return false;
	}
	
	/**
	 * A selected activity uses its custom help.jsp when getUserJsp finds one, else a default page;
	 * without a selection the page depends on the tab, with help/help.jsp when no navigation is
	 * set.
	 */
	public String getHelpForm()
	{
		String form = null;
		if ( activity != null )
		{
			form = getUserJsp("help");
			if ( form == null )
				form = "help/defaultActivity.jsp";
		}
		else
		{
			switch ( getActivityType() )
			{
				case START:
					form = "help/helpStart.jsp";
					break;
				case ACTIVE:
					form = "help/helpAct.jsp";
					break;
				case HISTORY:
					form = "help/helpHist.jsp";
					break;
				case GRANTED:
					form = "help/helpGranted.jsp";
					break;
				default:
					form = "help/help.jsp";
			}
		}
		return form;		
	}
	
	/**
	 * Picks the page for the work area from state left by processSubmit, in priority order: no
	 * navigation, a pending error, the action, then the visibility getters. The result goes to
	 * currentForm and the previous one to lastForm. An action-ko found at the end replaces any
	 * page not already set by error handling.
	 */
	public String getForm()
	{
		boolean koSet = false;
		String form = null;
		String act = getAction();
		System.err.println("GET FORM action " + act + " activity " + activity + " activityType " + getActivityType()
				         + " selected " + selectedActivityId + " lastSelected " + lastSelectedActivityId + " executionError " + executionError);

		if ( navigation == null )
			form = "/tiles/first.jsp";
		else if ( executionError != null )
		{
			// Walks the cause chain, not the error itself, looking for a timeout matched by class
			// or by its printed name. A timeout shows an expired page and clears the error; other
			// failures keep it for getExecutionError. The History variants are used when
			// getTransitions finds a session history.
			Throwable cause = executionError;
			while ( true )
			{
				cause = cause.getCause();
				if ( cause == null )
					break;
				if ( cause instanceof ProcessTimeoutException || (cause.toString()).startsWith("zenvizo.process.ProcessTimeoutException") )
				{
					if ( getTransitions() != null )
						form = "/tiles/formExpiredHistory.jsp";
					else
						form = "/tiles/formExpired.jsp";
					executionError = null;
					break;
				}
			}
			if ( form == null )
			{
				if ( getTransitions() != null )
					form = "/tiles/formErrorHistory.jsp";
				else
					form = "/tiles/formError.jsp";
			}
			koSet = true;
		}
		else if ( "help".equals(act ) )
			form = "/tiles/formHelp.jsp";
		else if ( "upload".equals(act) )
			form = "/tiles/formUpload.jsp";
		else if ( "execute".equals(act) || (! validated && isLastExec && getActivityType() == ACTIVE && ! "action-ko".equals(act)) )	
		{
			// On the start tab, a user with M on a process that has timers gets the timer form
			// first, with the timer cache emptied so it reloads.
			if ( getActivityType() == START )
			{
				form = "/tiles/formWork.jsp";
				ActivityBacker ab = getActivityBacker();
System.err.println("GET FORM START perm " + ab.getPermissions() + " hasTimers " + getBackEnd().hasTimers(ab.getProcess()));
				if ( ab.getPermissions().indexOf("M") != -1 && getBackEnd().hasTimers(ab.getProcess()) )
				{
					timers = null;
					form = "/tiles/formTimers.jsp";
				}
			}
			else
			{
				validated = false;
				isLastExec = true;
				mandatoryAttachments = null;
				// Before execution each mandatory attachment is checked for a file; the first
				// missing one switches to the attachment page, and autoExecute remembers the
				// activity so execution can follow the upload.
				ActivityBacker ab = getActivityBacker();
				if ( ab.getMandatoryAttachmentsNumber() > 0 )
				{
					AttachmentBacker[] atb = ab.getAttachment();
					for ( int i=0; i < atb.length; ++i )
					{
						if ( atb[i].getMandatory() && atb[i].getFile() == null )
						{
							mandatoryAttachments = atb[i].getName();
							autoExecute = activity;
							break;
						}
					}
				}
				if ( mandatoryAttachments != null )
					form = "/tiles/formAttach.jsp";
				else
				{
					autoExecute = null;
					mandatoryAttachments = null;
					// getWorkData either fills executeData or stores its failure in
					// executionError, which is then handled like the pending error above.
					getWorkData();
System.err.println("APRES GET-WORK-DATA executionError " + executionError);
					if ( executionError != null )
					{
						Throwable cause = executionError;
						while ( true )
						{
							cause = cause.getCause();
							if ( cause == null )
								break;
							if ( cause instanceof ProcessTimeoutException || (cause.toString()).startsWith("zenvizo.process.ProcessTimeoutException") )
							{
								if ( getTransitions() != null )
									form = "/tiles/formExpiredHistory.jsp";
								else
									form = "/tiles/formExpired.jsp";
								executionError = null;
								break;
							}
						}
						if ( form == null )
						{
							if ( getTransitions() != null )
								form = "/tiles/formErrorHistory.jsp";
							else
								form = "/tiles/formError.jsp";
						}
						koSet = true;
					}
					else if ( ! "action-ko".equals(getAction() ) )
					{
						try {
							// A custom execute.jsp for the activity takes precedence over the
							// generic form; any failure while looking it up falls back to the
							// generic one.
							form = getUserJsp("execute");
						}
						catch ( Throwable th ) { th.printStackTrace(); }
						if ( form == null )
							form = "/tiles/formExecute.jsp";
					}
				}
			}
		}
		else if ( "abort".equals(act) || "delete".equals(act) )
		{
			form = "/tiles/formConfirm.jsp";
			confirmComment = null; 
		}
		else if ( "delegate".equals(act) )
		{
			if ( getActivityType() == GRANTED )
				form = "/tiles/formDelegateGranted.jsp";
			else
				form = "/tiles/formDelegate.jsp";
			confirmComment = null; 
		}
		else if ( "suspend".equals(act) )
		{
			if ( getActivityType() == GRANTED )
				form = "/tiles/formSuspendGranted.jsp";
			else
				form = "/tiles/formSuspend.jsp";
			confirmComment = null; 
		}
		else if ( "purge".equals(act) )
			form = "/tiles/formPurge.jsp";
		else if ( "timers".equals(act) )
		{
			// Emptying the cache makes getTimers reload the timers from the back end for the form.
			timers = null;
			getTimers();
			form = "/tiles/formTimers.jsp";
		}
		else if ( "values".equals(act) )
		{
			getWorkData();
System.err.println("APRES GET-WORK-DATA executionError " + executionError);
			if ( executionError != null )
			{
				Throwable cause = executionError;
				while ( true )
				{
					cause = cause.getCause();
					if ( cause == null )
						break;
					if ( cause instanceof ProcessTimeoutException || (cause.toString()).startsWith("zenvizo.process.ProcessTimeoutException") )
					{
						if ( getTransitions() != null )
							form = "/tiles/formExpiredHistory.jsp";
						else
							form = "/tiles/formExpired.jsp";
						executionError = null;
						break;
					}
				}
				if ( form == null )
					form = "/tiles/formError.jsp";
				koSet = true;
			}
			else
				form = "/tiles/formValues.jsp";
		}
		else if ( isStartInitVisible() )
			form = "/tiles/formStart.jsp";
		else if ( isActInitVisible() )
			form = "/tiles/formWork.jsp";
		else if ( isHistInitVisible() )
			form = "/tiles/formHist.jsp";
		else if ( isGrantedInitVisible() )
			form = "/tiles/formGranted.jsp";
		else if ( isStartDetailVisible() )
			form = "/tiles/formDetailStart.jsp";
		else if ( isActDetailVisible() )
			form = "/tiles/formDetailActive.jsp";
		else if ( isHistDetailVisible() )
			form = "/tiles/formDetailHist.jsp";
		else if ( isGrantedDetailVisible() )
			form = "/tiles/formDetailGranted.jsp";
		else if ( isActAttachVisible() )
		{
			autoExecute = null;
			mandatoryAttachments = null;
			form = "/tiles/formAttach.jsp";
		}
		else if ( isHistAttachVisible() )
			form = "/tiles/formAttach.jsp";
		else if ( isActHistVisible() )
			form = "/tiles/formHistory.jsp";
		else if ( isHistHistVisible() )
			form = "/tiles/formHistory.jsp";
		else if ( "detail".equals(act) )
			form = "/tiles/formDetail.jsp";
		else if ( "/tiles/formUpload.jsp".equals(currentForm) )
			form = lastForm;
		if ( ! koSet && "action-ko".equals(getAction()) )
		{
			if ( getTransitions() != null )
				form = "/tiles/formKoActionHistory.jsp";
			else
				form = "/tiles/koAction.jsp";
			System.err.println("ACTION-KO " + form);
		}
System.err.println("FORM PAGE " + form + " nav " + navigation + " act " + act);
		lastForm = currentForm;
		currentForm = form;
		return form;
	}
	 
	void setExecutionError(Throwable err) { executionError = err; }
	
	/**
	 * Renders the stored error as text lines: the error, its stack frames prefixed by "- ", then
	 * each cause that has frames under a "Caused by : " line. The error is cleared afterwards, so
	 * a second call returns an empty list.
	 */
	public List getExecutionError()
	{
		ArrayList list = new ArrayList<String>();
		if ( executionError != null )
		{
			StringUtility.CleanThrowable(executionError);
			list.add(executionError.toString());
			StackTraceElement[] ste = executionError.getStackTrace(); 
			for ( int i=0; i < ste.length; ++i )
				list.add("- " + ste[i].toString());
			Throwable t = executionError;
			while ( true )
			{
				t = t.getCause();
				if ( t == null )
					break;
				ste = t.getStackTrace();
				if ( ste.length > 0 )
				{
					list.add("Caused by : " + t.toString());
					for ( int i=0; i < ste.length; ++i )
						list.add("- " + ste[i].toString());
				}
			}
			executionError = null;
		}
		return list;
	}
	
	/**
	 * Returns the literal "ERROR!!!" when no activity is selected.
	 */
	public String getSelectedProcess() 
	{
		ActivityBacker ab = getActivityBacker(); 
		if ( ab != null )
			return ab.getProcess();
		else
			return "ERROR!!!";
	}
	
	/**
	 * Handles each form submit. It scans the request parameters once, turning keys and values into
	 * action, activity, delegation, navigation or a jump target, then applies them in a fixed
	 * order: selection before navigation, tree choice before the outcome is remembered, date
	 * checks, then the list bean's setAction. It ends with checkAutoNext and reset, which reload
	 * the list and verify the selection.
	 */
	void processSubmit()
	{
		FacesContext fContext = FacesContext.getCurrentInstance();
		if ( checkRedirect(fContext) )
			return;
		
		
		Map params = fContext.getExternalContext().getRequestParameterMap();
		String nav = null;
		String selection = null;
		String act = null;
		String jump = null;
		String cookAction = null;
		boolean destroy = false;
		// Per-request flags start cleared; action and the bad flags are rebuilt from this
		// request's parameters alone.
		action = null;
		treeChoice = false;
		badUnsuspend = false;
		badUndelegate = false;
		badPurge = false;
		boolean delegationSet = false;
		
		Utils.printContext();
		
		Iterator it = params.entrySet().iterator();
		while ( it.hasNext() )
		{
			Map.Entry ent = (Map.Entry)it.next();
			String key = (String)ent.getKey();
			String val = (String)ent.getValue();
			val = HTMLEscaper.unescape(val);
			String par = null;
			// roleName and processName carry a tree path; if several are non-blank, the last one
			// met in the map's iteration order becomes nav.
			if ( "roleName".equals(key) ) // A voir si inutile
				par = val;
			else if ( "processName".equals(key) )
				par = val;
			else if ( "userName".equals(key) && val != null && val.trim().length() > 0 )
			{
				// A non-blank userName is a delegation target; delegationSet makes the code after
				// the loop choose the delegate action.
				delegation = val;
				delegationSet = true;
			}
			else if ( key.endsWith("actvitySelection:activity") )
				act = val;
			else if ( key.endsWith("scrollActivities") )
				jump = val;
			else if ( key.endsWith("formDelegate:ok") )
				action = "delegate-ok";
			else if ( key.endsWith("formDelegateGranted:ok") )
			{
				// With a timed undelegation the date must be at least 10 seconds (10000 ms) in the
				// future; otherwise the delegate form is shown again with badUndelegate set. E.g.
				// a date 5 seconds ahead is refused.
				if ( undelegateManually == false && undelegateDate.getTime() < System.currentTimeMillis()+10000 )
				{
					badUndelegate = true;
					action = "delegate";
				}
				else
					action = "delegate-ok";
			}
			else if ( val.endsWith(":procChoice") || val.endsWith(":roleChoice") )
			{
				treeChoice = true;
			}
			else if ( "jscook_action".equals(key) )
			{
				// Only the part after the last ':' and then after the last ']' is kept, e.g.
				// "menu:[x]execute" gives "execute". A non-empty menu action also clears
				// isLastExec, ending the reopening of the execute form.
				action = val;
				action = action.trim();
				if ( action.length() > 0 )
				{
					int sep = action.lastIndexOf(":");
					if ( sep != -1 )
						action = action.substring(sep+1);
					sep = action.lastIndexOf("]");
					if ( sep != -1 )
						action = action.substring(sep+1);
					isLastExec = false;
				}
				else
					action = null;
			}
			else if ( key.indexOf("formConfirm:ok") != -1 )
				destroy = true;
			else if ( key.indexOf("formAttach:attachments") != -1 )
			{
				// The attachment index is the text between the last '_' and the last ':' of the
				// key, e.g. "formAttach:attachments_2:up" gives "2".
				int end = key.lastIndexOf(":");
				int start = key.lastIndexOf("_",end);
				action = "upload";
				attachment = key.substring(start+1,end);
			}
			else if ( key.indexOf("form4head:exit") != -1 )
			{
				// Exit drops the user, so checkRedirect takes the no-user path, sets the expired
				// message and navigates to failure; the rest of the submit is skipped.
				user = null;
				checkRedirect(fContext);
				return;
			}
			else if ( key.endsWith("formPurge:ok") )
			{
				// A purge range whose start is not before its end, equal dates included, is
				// refused and the purge form is shown again with badPurge set.
				if ( purgeStartDate.getTime() >= purgeEndDate.getTime() )
				{
					badPurge = true;
					action = "purge";					
				}
				else
					action = "purge-ok";
			}
			else if ( key.equals("attach_index") )
				attachment = val;
			else if ( key.endsWith("formSuspend:ok") || key.endsWith("formSuspendGranted:ok") )
			{
				// Same 10-second rule as for undelegation: a timed unsuspend date must be at least
				// 10000 ms ahead, or the suspend form returns with badUnsuspend set.
				if ( unsuspendManually == false && unsuspendDate.getTime() < System.currentTimeMillis()+10000 )
				{
					badUnsuspend = true;
					action = "suspend";
				}
				else
					action = "suspend-ok";
			}
			else if ( key.indexOf("formAttach:execute") != -1 )
				action = "execute";
			if ( par != null && par.trim().length() > 0 )
			{
				nav = par;
				isLastExec = false;
			}
		}
System.err.println("PROC-SUBMIT-1 ACTION [" + action + "] ACTIVITY [" + act + "] DELEGATION [" + delegation + "] nav [" + nav + "]");
		// When the action is delegate, whether from the menu or from a refused date, the stored
		// target is cleared; otherwise a userName received in this request turns the action into
		// delegate.
		if ( "delegate".equals(action) )
			delegation = null;
		else if ( delegationSet )
		{
			if ( delegation != null && delegation.length() == 0 )
				delegation = null;
			else
				action = "delegate";
		}
		// The activity is applied before navigation, because a changed tree path must clear it
		// again: the index refers to the old tab's list.
		if ( act != null && act.trim().length() > 0 ) // Prioritaire pour navigation
			setActivity(act);
System.err.println("ACT " + activity + " SELECTED " + selectedActivityId);
		if ( nav != null )
		{
			if ( ! nav.equals(navigation) )
				setActivity(null);
			setNavigation(nav); // Tab explicit choice
		}
		// Try some rules if no menu choice
		if ( "action-ko".equals(outcome) )
			action = "action-ko";
System.err.println("OUTCOME " + outcome + " old " + oldOutcome);
		
System.err.println("PROC-SUBMIT-2 ACTION [" + action + "] ACTIVITY [" + activity + "] DELEGATION [" + delegation + "] destroy [" + destroy + "]");

		// A tree click navigates to the tab's select outcome when it differs from the current
		// outcome, and clears the selection when the resulting outcome differs from the previous
		// submit's.
		if ( treeChoice ) // clic in tree
		{
			String logicalOutcome = null;
			switch ( getActivityType() )
			{
				case START:
					logicalOutcome = "selectStart";
					break;
				case ACTIVE:
					logicalOutcome = "selectWork";
					break;
				case HISTORY:
					logicalOutcome = "selectHistory";
					break;
				case GRANTED:
					logicalOutcome = "selectGranted";
					break;
			}
			if ( ! logicalOutcome.equals(outcome) )
			{
				outcome = logicalOutcome;
				NavigationHandler navigator = fContext.getApplication().getNavigationHandler();
				navigator.handleNavigation(fContext,null,outcome);
			}
			if ( outcome != null && ! outcome.equals(oldOutcome) )
				setActivity(null);

		}
		oldOutcome = outcome;

		if ( jump != null && jump.trim().length() > 0 )
		{
			String backerName = getActListBacker();
			ActListBacker actLst = (ActListBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, backerName);
			actLst.setJump(jump);
		}

		// After a valid choice the dates are nulled so their getters give fresh defaults next
		// time; after a refused one they are kept so the user can correct them.
		if ( action != null )
		{
			if ( "purge".equals(action) )
			{
				if ( badPurge == false )
				{
					purgeStartDate = null;
					purgeEndDate = null;
				}
			}
			else if ( "delegate".equals(action) )
			{
				if ( badUndelegate == false )
					undelegateDate = null;
			}
			else if ( "suspend".equals(action) )
			{
				if ( badUnsuspend == false )
					unsuspendDate = null;
			}
		}
		if ( action != null || destroy )
		{
System.err.println("PROC-SUBMIT-3 ACTION [" + action + "] ACTIVITY [" + activity + "] DELEGATION [" + delegation + "] destroy [" + destroy + "]");
			String backerName = getActListBacker();
			ActListBacker actLst = (ActListBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, backerName);
			String newAction = null;
			// A confirmed form passes the outcome, not the action, to setAction and drops the
			// selection; a non-null result from setAction becomes the new action and clears the
			// selection.
			if ( destroy )
			{
				newAction = actLst.setAction(activity,outcome);
				activity = null;
				selectedActivityId = null;
				lastSelectedActivityId = null;
			}
			else
				newAction = actLst.setAction(activity,action);
			if ( "delegate-ok".equals(action) )
			{
				activity = null;
				selectedActivityId = null;
				lastSelectedActivityId = null;
			}
			if ( newAction != null )
			{
				action = newAction;
				setActivity(null);
			}
		}
		
		// checkAutoNext may switch to the active tab and select the next activity; reset then
		// reloads that tab's list and checks the selection.
		checkAutoNext();
		
		reset();
		// A user cleared during the submit is sent through checkRedirect, which navigates to the
		// failure outcome.
		if ( user == null )
			checkRedirect(fContext);
	}
	
	/**
	 * Name of the managed bean holding the current tab's list; null when no navigation is set,
	 * since getActivityType then returns 0 and no case matches.
	 */
	String getActListBacker()
	{
		String beanName = null;
		switch ( getActivityType() )
		{
			case START:
				beanName = "startListBacker";
				break;
			case ACTIVE:
				beanName = "actListBacker";
				break;			
			case HISTORY:
				beanName = "historyListBacker";
				break;			
			case GRANTED:
				beanName = "grantedListBacker";
				break;			
		}
		return beanName;
	}
	
	public boolean isActivityActive() 
	{
		return ACTIVE == getActivityType();
	}

	/**
	 * These four getters require a selected activity, as they call straight into the result of
	 * getActivityBacker.
	 */
	public String getProcessName() { return getActivityBacker().getProcess(); }

	public String getProcessDescription() { return getActivityBacker().getProcessDescription(); }

	public String getShortProcessDescription() { return getActivityBacker().getShortProcessDescription(); }

	public int getProcessVersion() { return getActivityBacker().getProcessVersion(); }
	
	/**
	 * Called at the end of each submit: drops the request caches, reloads the current tab's list,
	 * then checks that the selected index still points at the same activity id and session. If the
	 * row is gone the selection becomes an action-ko; if the index now holds another row while the
	 * old id still exists in the list, the selection is simply cleared.
	 */
	void reset()
	{
		processActivities = null;
		transitions = null;
		executeData = null;
		String beanName = getActListBacker();
		if ( beanName != null )
		{
			FacesContext fContext = FacesContext.getCurrentInstance();
			ActListBacker list = (ActListBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, beanName);
			if ( list != null )
			{
				list.reset();
				try {
					// getData is called here so the fresh list is loaded before the selection
					// check below.
					list.getData();
				}
				catch ( Exception x ) {  x.printStackTrace(); }
			}
		}
		if ( activity != null )
		{
			ActivityBacker ab = getActivityBacker();
			if ( ab == null )
			{
				action = "action-ko";
				setActivity(null);
			}
			else
			{
				StringBuilder sb = new StringBuilder(ab.getActivityId());
				if ( ab.getSessid() != null )
					sb.append(' ').append(ab.getSessid());
				String id = sb.toString(); 
				if ( ! id.equals(selectedActivityId) )
				{
					beanName = getActListBacker();
					FacesContext fContext = FacesContext.getCurrentInstance();
					ActListBacker list = (ActListBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, beanName);
					boolean exists = list.contains(selectedActivityId);
					if ( ! exists )
					{
						setActivity(null);
						action = "action-ko";
					}
					else
						setActivity(null);
				}
			}
		}
	}
	
	/**
	 * Cached per request; the last argument is true on every tab except granted.
	 */
	public Collection getProcessActivities() throws Exception
	{
		if ( processActivities == null )
		{
			ActivityBacker ab = getActivityBacker();
			processActivities = getBackEnd().getProcessActivities(ab.getProcess(),ab.getSessid(),(getActivityType() != GRANTED));
		}
		return processActivities;
	}
	
	/**
	 * attachment must hold a valid index into the activity's attachments; a bad or missing index
	 * is printed and gives null. The attachment is linked back to its activity before being
	 * returned.
	 */
	public AttachmentBacker getAttachment()
	{
		ActivityBacker ab = getActivityBacker();
		if ( ab == null )
			return null;
		try {
			AttachmentBacker att = ab.getAttachment()[Integer.parseInt(attachment)];
			att.setActivity(ab);
			return att;
		}
		catch ( Exception x ) { x.printStackTrace(); }
		return null;
	}
	
	public UploadBacker getUploadBacker()
	{
		if ( upload == null )
			upload = new UploadBacker();
		return upload;
	}
	
	/**
	 * Loads the execute data at most once per request; a null from the back end sets action-ko,
	 * and an exception is kept in executionError for getForm.
	 */
	public List getWorkData()
	{
System.err.println("GET-WORK-DATA 1");
		try {
			if ( executeData == null )
			{
				executeData = getBackEnd().getExecuteData(getActivityBacker());
System.err.println("GET-WORK-DATA " + executeData);
				if ( executeData == null )
					action = "action-ko";
			}
System.err.println("GET-WORK-DATA OK " + action + " " + executeData);
			return executeData;
		}
		catch ( Exception x ) { x.printStackTrace(); executionError = x; return null; }
	}
		
	/**
	 * Timers stay cached in the field until something nulls it; a null list from the back end sets
	 * action-ko, and an exception goes to executionError.
	 */
	public List getTimers()
	{
		try {
			if ( timers == null )
			{
				ActivityBacker ab = getActivityBacker();
				timers = getBackEnd().getTimers(ab.getProcess(),ab.getSessid());
			}
			if ( timers == null )
				action = "action-ko";
			return timers;
		}
		catch ( Exception x ) { x.printStackTrace(); executionError = x; return null; }
	}
	
	/**
	 * Loads the timers if needed; any exception is kept in executionError and gives size 0.
	 */
	public int getTimersSize()
	{
		try {
			if ( timers == null )
			{
				ActivityBacker ab = getActivityBacker();
				timers = getBackEnd().getTimers(ab.getProcess(),ab.getSessid());
			}
			return timers.size();
		}
		catch ( Exception x ) { x.printStackTrace(); executionError = x; return 0; }
	}
	
	/**
	 * Outside the start tab, saves edited timers for a running process, and a refused save drops
	 * the selection with action-ko. On the start tab it starts the process with these timers. An
	 * activity flagged auto-next is kept for checkAutoNext.
	 */
	public void setTimers()
	{
		try {
			if ( getActivityType() != START )
			{
				if ( timers != null )
				{
					ActivityBacker ab = getActivityBacker();
					if ( ! getBackEnd().setTimers(ab.getProcess(),ab.getSessid(),timers) )
					{
						setActivity(null);
						action = "action-ko";
					}
				}
			}
			else
			{
				ActivityBacker ab = getActivityBacker();
				ab.setUser(getUser());
				getBackEnd().start(ab,timers);
				if ( ab.getAutoNext() )
					autoNext = ab;
			}
		}
		catch ( Exception x ) { x.printStackTrace(); executionError = x; activity = null; }
	}
	
	/**
	 * Starts the process from the start tab with no timers (null); failures are kept in
	 * executionError, and an auto-next activity is kept as in setTimers.
	 */
	public void setDefaultTimers()
	{
		try {
			if ( getActivityType() == START )
			{
				ActivityBacker ab = getActivityBacker();
				ab.setUser(getUser());
				getBackEnd().start(ab,null);
				if ( ab.getAutoNext() )
					autoNext = ab;
			}
		}
		catch ( Exception x ) { x.printStackTrace(); executionError = x; }
	}
	
	/**
	 * Saves the cached executeData. A refusal clears the selection and returns action-ko; success
	 * sets validated, so getForm stops reopening the execute form, and clears the cached data.
	 * Apart from refusal the selection index is dropped and the stayHere outcome is returned.
	 */
	public String execute()
	{
System.err.println("EXECUTE");
		try {
			ActivityBacker ab = getActivityBacker();
			if ( ! getBackEnd().setExecuteData(ab,executeData) )
			{
				setActivity(null);
				return "action-ko";
			}
			validated = true;
			if ( ab.getAutoNext() )
				autoNext = ab;
			executeData = null;
		}
		catch ( Throwable x ) { executionError = x; x.printStackTrace(); }
		activity = null;
		return "stayHere";
	}
	
	/**
	 * The back end is the application bean named backEnd, looked up on each call.
	 */
	public BackEnd getBackEnd()
	{
		FacesContext fContext = FacesContext.getCurrentInstance();
		return (BackEnd)fContext.getApplication().getVariableResolver().resolveVariable(fContext, "backEnd");
	}

	public Date getUnsuspendDate() 
	{ 
		if ( unsuspendDate == null )
			unsuspendDate = new Date(System.currentTimeMillis()+24*3600*1000);
		return unsuspendDate; 
	}
	
	public void setUnsuspendDate(Date val) { unsuspendDate = val; }
	
	public boolean getUnsuspendManually() { return unsuspendManually; }
	
	public void setUnsuspendManually(boolean val) { unsuspendManually = val; }

	public boolean isBadUnsuspend() { return badUnsuspend; }
	
	/**
	 * Defaults to the oldest instance time of the selected process version, or to the epoch
	 * (Date(0)) if the lookup fails; the end date below uses the newest instance the same way.
	 */
	public Date getPurgeStartDate() 
	{ 
		if ( purgeStartDate == null )
		{
			BackEnd backEnd = getBackEnd();
			ActivityBacker ab = getActivityBacker();
			try {
				purgeStartDate = new Date(backEnd.getOldestInstance(ab.getProcess(),ab.getProcessVersion()));
			}
			catch ( Exception x ) { purgeStartDate = new Date(0); }
		}
		return purgeStartDate; 
	}
	
	public void setPurgeStartDate(Date val) { purgeStartDate = val; }
	
	public Date getPurgeEndDate() 
	{ 
		if ( purgeEndDate == null )
		{
			BackEnd backEnd = getBackEnd();
			ActivityBacker ab = getActivityBacker();
			try {
				purgeEndDate = new Date(backEnd.getNewestInstance(ab.getProcess(),ab.getProcessVersion()));
			}
			catch ( Exception x ) { purgeEndDate = new Date(0); }
		}
		return purgeEndDate; 
	}
	
	public void setPurgeEndDate(Date val) { purgeEndDate = val; }

	public boolean isBadPurge() { return badPurge; }
	
	/**
	 * Looks for <apps>/<process>/bpm-work/<activity>[_<branch>]/<which>.jsp and, if it exists,
	 * copies it under the work folder when the copy is missing or older, then returns its web
	 * path. E.g. process P, activity A, branch 2 and which "execute" give
	 * "/work/P/bpm-work/A_2/execute.jsp". Returns null with no custom page, or when a failed copy
	 * left no file.
	 */
	String getUserJsp(String which)
	{
		ActivityBacker ab = getActivityBacker();
		StringBuilder sb = new StringBuilder(ab.getProcess());
		sb.append(File.separatorChar).append("bpm-work");
		sb.append(File.separatorChar).append(ab.getActivity());
		if ( ab.getBranch() != null && ab.getBranch().length() > 0 )
			sb.append('_').append(ab.getBranch());
		sb.append(File.separatorChar);
		File uf = new File(zenvizoAppsPath + sb.toString() + which + ".jsp");
		// Check existance
		if ( uf.exists()  )
		{
			File cur = new File(bpmWorkPath + sb.toString());
			if ( ! cur.exists() )
				cur.mkdirs();
System.err.println("TARGET JSP DIR " + cur);
			sb.append(which).append(".jsp");
			String fn = sb.toString();
			cur = new File(bpmWorkPath + fn);
			// Comparing modification times refreshes the copy when the source changes; copyFile
			// gives the copy the source's time, so an unchanged source is not copied again.
			if ( ! cur.exists() || cur.lastModified() < uf.lastModified() ) // Copy file
			{
System.err.println("TARGET JSP " + bpmWorkPath);
				try {
					copyFile(uf,cur);
System.err.println("USER-JSP copied " + cur);
				}
				catch ( Exception x ) { x.printStackTrace(); if ( ! cur.exists() ) cur = null; }
			}
System.err.println("USER-JSP return /work/" + fn.replace(File.separatorChar,'/'));
			if ( cur != null ) // sinon copie foirée, alors on ignore la jsp custom
				return "/work/" + fn.replace(File.separatorChar,'/');
		}
		return null;		
	}
	
	public String getMandatoryAttachments() { return mandatoryAttachments; }
	
	public String getAutoExecute() { return autoExecute; }
	
	public void setConfirmComment(String val) { confirmComment = val; }
	
	public String getConfirmComment() { return confirmComment; }
	
	/**
	 * Counts sessions with the last flag false over the span 0 to now; any exception, including
	 * one from having no selection, gives 0.
	 */
	public int getActiveSessCount()
	{
		try {
			ActivityBacker ab = getActivityBacker();
			return getBackEnd().getProcessCount(ab.getProcess(),ab.getProcessVersion(),0,System.currentTimeMillis(),false);
		}
		catch ( Exception x ) { x.printStackTrace(); }
		return 0;
	}

	public int getFinishedSessCount()
	{
		try {
			ActivityBacker ab = getActivityBacker();
			return getBackEnd().getProcessCount(ab.getProcess(),ab.getProcessVersion(),0,System.currentTimeMillis(),true);
		}
		catch ( Exception x ) { x.printStackTrace(); }
		return 0;
	}
	
	/**
	 * After a start or execution flagged auto-next, reloads the active list and looks for the row
	 * with the same activity id and session id. If found, it rewrites navigation to the root, then
	 * the active label and the all label, selects that row with the execute action and navigates
	 * to selectWork. If not found, autoNext stays set for a later submit.
	 */
	void checkAutoNext()
	{
System.err.println("CHECK-AUTO-NEXT start " + navigation + " action " + action + " activity " + activity + " autoNext " + autoNext);
		if ( autoNext == null )
			return;
		FacesContext fContext = FacesContext.getCurrentInstance();
		ActListBacker actListBacker = (ActListBacker)fContext.getApplication().getVariableResolver().resolveVariable(fContext, "actListBacker");
		List acts = null;
		try {
			actListBacker.reset();
			acts = actListBacker.getData();
		}
		catch ( Exception x ) { return; }
		int sz = acts.size();
		String id = autoNext.getActivityId();
		String sess = autoNext.getSessid();
		int actIdx = -1;
		for ( int i=0; i < sz; ++i )
		{
			ActivityBacker ab = (ActivityBacker)acts.get(i);
System.err.println("\tcheck id " + ab.getActivityId() + " sess " + ab.getSessid());
			if ( ab.getActivityId().equals(id) && ab.getSessid().equals(sess) )
			{
				actIdx = i;
				break;
			}
		}
		if ( actIdx == -1 )
		{
System.err.println("CHECK-AUTO-NEXT not found " + autoNext);
			return;
		}
		int idx = navigation.indexOf("/");
		// Keeps the root up to and including the first slash, e.g. "process/<start label>/x"
		// becomes "process/<active label>/<all label>".
		StringBuilder sb = new StringBuilder(navigation.substring(0,idx+1));
		sb.append(active).append('/');
		sb.append(allAct);
		navigation = sb.toString();
		action = "execute";
		// The index is set after navigation changes, because getActivityBacker resolves it against
		// the list bean that navigation selects.
		setActivity(Integer.toString(actIdx));
		autoNext = null;
		NavigationHandler navigator = fContext.getApplication().getNavigationHandler();
		navigator.handleNavigation(fContext,null,"selectWork");
System.err.println("CHECK-AUTO-NEXT end  " + navigation + " action " + action + " activity " + activity);
	}
	
	/**
	 * Copies in 1024-byte blocks and stamps the copy with the source's modification time. out is
	 * set to null only after a successful close, so a failure at any step deletes the partial
	 * target in finally.
	 */
	void copyFile(File from, File to) throws IOException
	{
    	BufferedInputStream in = null;
    	BufferedOutputStream out = null;
    	try 
    	{
	    	in = new BufferedInputStream(new FileInputStream(from));
			out = new BufferedOutputStream(new FileOutputStream(to));
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = in.read(buf,0,buf.length)) > 0) 
			{
				out.write(buf,0,len);
			}
			out.close();
			out = null;
			to.setLastModified(from.lastModified());
    	}
    	finally
    	{
    		try {
    			if ( in != null )
    				in.close();
    		}
    		catch ( IOException x ) {}
    		try {
	    		if ( out != null )
	    			out.close();
    		}
    		catch ( IOException x ) {}
    		if ( out != null )
    			to.delete();
    	}
	}
	
	/**
	 * Resets notFirst when the object is finalized; because the field is transient, a restored
	 * session also starts with it false.
	 */
	@Override
	public void finalize()
	{
System.err.println("FIANLIZE first true");
		notFirst = false;
	}

}
