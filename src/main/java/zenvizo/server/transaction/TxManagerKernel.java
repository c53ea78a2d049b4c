/*
 * Keeps an in-memory table of local transactions keyed by a numeric id. Each entry is a TxHolder
 * that collects registered resources and session synchronizations and drives them through commit
 * or rollback. create builds a holder, stores it in holders under txMutex and puts it into a lease
 * manager, which passes it to timer as the event source. commit and rollback look the holder up,
 * withdraw it from the lease manager and let it run the callbacks and resource outcomes; the
 * holder then calls discardTransaction to drop itself from the table. replay_completion lets a
 * resource apply a stored outcome later.
 */
package zenvizo.server.transaction;

import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.ejb.SessionSynchronization;

import zenvizo.manager.LeaseManager;
import zenvizo.manager.LeasedObject;
import zenvizo.manager.TimerListener;
import zenvizo.server.Manager;
import zenvizo.server.log.ServerTrace;
import zenvizo.util.DebugTrace;

import org.omg.CORBA.INVALID_TRANSACTION;
import org.omg.CORBA.TRANSACTION_ROLLEDBACK;
import org.omg.CosTransactions.HeuristicCommit;
import org.omg.CosTransactions.HeuristicHazard;
import org.omg.CosTransactions.HeuristicMixed;
import org.omg.CosTransactions.HeuristicRollback;
import org.omg.CosTransactions.Inactive;
import org.omg.CosTransactions.NotPrepared;
import org.omg.CosTransactions.SynchronizationUnavailable;

public class TxManagerKernel implements TimerListener{
    
    /**
     * Default lease in seconds: 2*60 = 120, which TxHolder turns into 120000 ms whenever the
     * requested timeout is zero or negative.
     */
    static final int defaultLease = 2*60;

    /**
     * Guards holders, a plain HashMap with no locking of its own; every read or write of the map
     * goes through this lock.
     */
    Object txMutex = new Object();
    /**
     * Maps a Long tid to its TxHolder; entries are removed by discardTransaction or by timer.
     */
    HashMap holders;

    /**
     * Either shared with the caller or created and started here; every holder is put into it at
     * create and withdrawn before completion.
     */
    LeaseManager txLeaseManager;
    
    /**
     * Prefix for get_transaction_name, built from the class name and the local host.
     */
    String name;
    
    Manager manager;
    
    /**
     * With a null manager, each trace lookup throws inside its try block and is swallowed, so
     * tracing stays off. With a null lease manager the kernel starts its own.
     */
    public TxManagerKernel(){
        this(null,null);
    }
    
    public TxManagerKernel(LeaseManager lm, Manager mgr){
        holders = new HashMap();
 	manager = mgr;
	if( lm == null ){
	    // have to create kernel's own lease manager
	    txLeaseManager = new LeaseManager();
	    txLeaseManager.start();
	} else {
	    // shared lease manager
	    txLeaseManager = lm;
	}
	String addr = null;
	// If the host lookup fails, addr stays null and the name ends in "[null]", because string
	// concatenation prints null that way.
	try {
	    addr = InetAddress.getLocalHost().toString();
	} catch (Exception e){
	}
	name = new String( getClass().getName()+"["+addr+"]");
	// yield until, txLeaseManager started
	while( txLeaseManager.started == false ) Thread.yield();
    }
    
    /**
     * Returns null for an unknown tid; most callers use the result directly and turn the
     * NullPointerException into Inactive or INVALID_TRANSACTION.
     */
    TxHolder get(long tid){
	Long ltid = new Long(tid);
	synchronized(txMutex){
	    TxHolder tx = (TxHolder)holders.get(ltid);
	    if( tx != null ){
		return tx;
	    }
	}
	return null;
    }
				       
    /*
     ***************************************
     *       Local Transaction API
     */

    static long tidCounter = 0;

    
    /**
     * The timeout is in seconds, so 30 gives a 30000 ms lease and 0 gives the default. The holder
     * is in the table before it reaches the lease manager, and trace failures never stop creation.
     */
    public long create(long to){
	TxHolder tx = new TxHolder(to,this);
	Long ltid = new Long(tx.tid);
	synchronized(txMutex){
	    holders.put(ltid,tx);
	}
	try {
	    ServerTrace serverTrace = manager.getServerTrace();
	    if( serverTrace.isEnabled( ServerTrace.TRACE_TRANSACTION ) ){
		StringBuffer sb = new StringBuffer( "\t<action>create</action>\n");
		sb.append("\t<tid>").append(Long.toString(tx.tid)).append("</tid>\n");
		serverTrace.trace( "tx-manager", sb.toString() );
	    }
	} catch ( Exception trx ){}
	txLeaseManager.put(tx);
	return tx.tid;
    }

    /**
     * An unknown tid yields a null holder, and the NullPointerException raised on it becomes
     * INVALID_TRANSACTION. The trace record is written once, with the error appended when
     * completion fails.
     */
    public void commit(long tid, boolean heuristic)
	throws HeuristicMixed,
	       HeuristicHazard
    {
	StringBuffer trace = null;
	ServerTrace serverTrace = null;
	try {
	    serverTrace = manager.getServerTrace();
	    if( serverTrace.isEnabled( ServerTrace.TRACE_TRANSACTION ) ){
		trace = new StringBuffer("\t<action>commit</action>\n");
	    }
	} catch ( Exception trx ){}
	try {
	    TxHolder tx = get(tid);
	    if( trace != null ) trace.append( tx.toString() );
	    txLeaseManager.remove(tx);
	    tx.commit();
	    if( trace != null ) serverTrace.trace( "tx-manager", trace.toString() );
	} catch ( NullPointerException ex ){
	    if( trace != null ) {
		trace.append("\t<error>INVALID_TRANSACTION</error>\n");
		serverTrace.trace( "tx-manager", trace.toString() );
	    }
	    throw new INVALID_TRANSACTION("No Transaction");
	} catch ( INVALID_TRANSACTION ex ){
	    if( trace != null ) {
		trace.append("\t<error>INVALID_TRANSACTION</error>\n");
		serverTrace.trace( "tx-manager", trace.toString() );
	    }
	    throw ex;
	} catch ( TRANSACTION_ROLLEDBACK ex ){
	    if( trace != null ) {
		trace.append("\t<error>TRANSACTION_ROLLEDBACK</error>\n");
		serverTrace.trace( "tx-manager", trace.toString() );
	    }
	    throw ex;
	} catch ( HeuristicMixed ex ){
	    if( trace != null ) {
		trace.append("\t<error>HeuristicMixed</error>\n");
		serverTrace.trace( "tx-manager", trace.toString() );
	    }
	    // Heuristic outcomes reach the caller only when heuristic is true; otherwise commit
	    // returns normally even though the outcome was heuristic.
	    if( heuristic ) throw ex;
	} catch ( HeuristicHazard ex ){
	    if( trace != null ) {
		trace.append("\t<error>HeuristicHazard</error>\n");
		serverTrace.trace( "tx-manager", trace.toString() );
	    }
	    if( heuristic ) throw ex;
	}
    }

    

    /**
     * Any failure, including an unknown tid, is reported as INVALID_TRANSACTION, with the original
     * Throwable attached as its cause.
     */
    public void rollback(long tid){
	StringBuffer trace = null;
	ServerTrace serverTrace = null;
	try {
	    serverTrace = manager.getServerTrace();
	    if( serverTrace.isEnabled( ServerTrace.TRACE_TRANSACTION ) ){
		trace = new StringBuffer("\t<action>rollback</action>\n");
	    }
	} catch ( Exception trx ){}
	try {
	    TxHolder tx = get(tid);
	    if( trace != null ) trace.append( tx.toString() );
	    txLeaseManager.remove(tx);
	    tx.rollback();
	    if( trace != null ) serverTrace.trace( "tx-manager", trace.toString() );
	} catch ( Throwable ex ){
	    if( trace != null ) {
		trace.append("\t<error>INVALID_TRANSACTION</error>\n");
		serverTrace.trace( "tx-manager", trace.toString() );
	    }
	    INVALID_TRANSACTION ix = new INVALID_TRANSACTION("No Transaction");
	    ix.initCause(ex);
	    throw ix;
	}
    }

    /**
     * An unknown tid makes t null; the NullPointerException is swallowed, and StatusNoTransaction
     * (6) is returned.
     */
    public int get_status(long tid){
	try {
	    TxHolder t = get(tid);
	    return t.status;
	} catch ( Throwable ex ){}
	return TxHolder.StatusNoTransaction;
    }

    /**
     * Uses Long.hashCode, which is (int)(tid ^ (tid >>> 32)); a small tid such as 5 hashes to 5.
     */
    public int hash_transaction(long tid){
	return (new Long(tid)).hashCode();
    }

    /**
     * Returns the kernel itself. Besides Inactive for an unknown tid, addResource can throw
     * TRANSACTION_ROLLEDBACK, Inactive or IllegalArgumentException, and these pass through. A null
     * resource reaches res.getClass() and ends as Inactive.
     */
    public Object register_resource(long tid, Object resource) throws Inactive {
	try {
	    TxHolder tx = get(tid);
	    tx.addResource(resource);
	    return this;
	} catch ( NullPointerException ex ){}
	throw new Inactive();
    }
    
    /**
     * A null synchronization is refused before the tid is looked up. Registration also calls
     * afterBegin on the object at once.
     */
    public void register_synchronization(long tid, Object syn)
	throws Inactive, SynchronizationUnavailable 
    {
	if( syn == null ) throw new SynchronizationUnavailable();
	try {
	    TxHolder tx = get(tid);
	    tx.addSynchro(syn);
	    return;
	} catch ( NullPointerException ex ){}
	throw new Inactive();
    }

    /**
     * An unknown tid gives Inactive, and so does a holder that is already prepared, committing or
     * committed.
     */
    public void rollback_only(long tid) throws Inactive {
	try {
	    TxHolder tx = get(tid);
	    tx.rollback_only();;
	    return;
	} catch ( NullPointerException ex ){}
	throw new Inactive();
    }
			       
    /**
     * Null for an unknown tid; otherwise name, a colon and the decimal tid, e.g. tid 42 gives
     * name+":42".
     */
    public String get_transaction_name(long tid){
	if( get(tid) == null) return null;
	return name+":"+Long.toString(tid);
    }

    /**
     * Both branches remove the tid's entry, so the holder leaves the table whether or not resource
     * entries remain.
     */
    void discardTransaction(TxHolder tx){
	DebugTrace.method((new Boolean(tx.hasResources())).toString());    
	synchronized(txMutex){
	    if( tx.hasResources()){
		holders.remove(new Long(tx.tid));
	    } else {
		holders.remove(new Long(tx.tid));
	    }
	}
    }

    /**
     * An Active holder with no resources and no synchronizations is simply dropped from the table.
     * Any other holder is marked for rollback by tid. Errors are ignored, such as Inactive for a
     * prepared holder or for one already gone from the table.
     */
    public void timer(EventObject evt){
	TxHolder ent   = (TxHolder)evt.getSource();
	DebugTrace.method();
	try {
	    synchronized(txMutex){
		if(ent.status   == TxHolder.StatusActive &&
		   !ent.hasResources() &&
		   !ent.hasSynchronizations()  ){
		    holders.remove(new Long(ent.tid));
		    return;
		}
	    }
	    rollback_only(ent.tid);
	} catch (Throwable t){
	}
    }

    /**
     * The tid is the key text before the first colon, e.g. "17:abc" gives 17. A key without a
     * colon makes substring throw, which ends in the Throwable branch: the resource is told to
     * forget, and -1 is returned. Anything that is not a TxResource also returns -1.
     */
    public int replay_completion(Object res) throws NotPrepared {
	TxHolder tx = null;
	TxHolder.ResEntry ent = null;
	if( res instanceof TxResource  ){
	    TxResource txRes = (TxResource)res;
	    try {
		String key = txRes.getKey();
		long tid = Long.parseLong(key.substring(0,key.indexOf(':')));
		tx = get(tid);
		ent = tx.getResourceEntry(key);
		// The resource is no longer held by the transaction, so only the current status is
		// reported.
		if( ent == null ) return tx.status;
		if( ent.vote == TxResource.VoteCommit ) throw new NotPrepared();
		// complete our part with the outcome of the transaction
		if( tx.status == TxHolder.StatusCommitted ) {
		    // Commit only for StatusCommitted; every other status, including still-active ones,
		    // rolls the resource back.
		    txRes.commit();
		} else {
		    txRes.rollback();
		}
		// After the outcome is applied, the entry is removed and the holder is dropped from the
		// table.
		tx.resources.remove(ent);	
		discardTransaction(tx);
		return tx.status;
	    } catch ( NullPointerException ex ){
		throw new INVALID_TRANSACTION("No Transaction");
	    } catch ( NotPrepared ex ){
		throw ex;
	    } catch (RemoteException ex){
		// A RemoteException from the resource leaves its entry in place, so the replay can be
		// tried again.
		return (tx == null) ? TxHolder.StatusNoTransaction : tx.status;
	    } catch (Throwable ex ){
		try{
		    txRes.forget();
		} catch ( RemoteException eex ){}
		if( tx != null ){
		    tx.resources.remove(ent);	
		    discardTransaction(tx);
		}
		return -1;
	    }
	}
	return -1;
    }

    
    /**
     * Walks the table under txMutex so the iteration cannot overlap a put or a remove.
     */
    public String toString(){
	StringBuffer sb = new StringBuffer("<tx-manager-kernel>\n");
	synchronized(txMutex){
	    Iterator it = holders.values().iterator();
	    while(it.hasNext()){
		TxHolder ent= (TxHolder)it.next();
		sb.append(ent.toString()).append('\n');
	    }
	}
	sb.append("</tx-manager-kernel>\n");
	return sb.toString();
    }

    /**
     * get takes txMutex again, which works because Java monitors are reentrant for the same
     * thread. The holder is put back after setLease so the lease manager sees the new lease.
     */
    public void set_transaction_timeout(long tid, long to){
	synchronized(txMutex){
	    TxHolder tx = get(tid);
	    txLeaseManager.remove(tx);
	    tx.setLease(to);
	    txLeaseManager.put(tx);
	}
    }

    /***************************************
     *          The Holder 
     *
     */

    class TxHolder implements LeasedObject {

	/**
	 * Status codes shared by holders and resource entries; the value 5 is not used.
	 */
	static final int StatusActive = 0;
	static final int StatusMarkedRollback = 1;
	static final int StatusPrepared = 2;
	static final int StatusCommitted = 3;
	static final int StatusRolledBack = 4;
	static final int StatusNoTransaction = 6;
	static final int StatusPreparing = 7;
	static final int StatusCommitting = 8;
	static final int StatusRollingBack = 9;


	long tid;
	/**
	 * Time in ms from which the lease is counted; set at creation and by setTimerStart.
	 */
	long timerStart;
	/**
	 * Lease length in milliseconds, measured from timerStart.
	 */
	long lease;
	/**
	 * Volatile because get_status and setters read it without holding the holder's lock.
	 */
	volatile int status = StatusActive;

	/**
	 * ResEntry list; an entry is removed once its resource has finished, so what remains are
	 * unfinished or heuristic entries.
	 */
	LinkedList resources;
	/**
	 * SyncEntry list, emptied by after once afterCompletion has been called.
	 */
	transient LinkedList synchros;

	/**
	 * Set as soon as any resource reports a heuristic outcome; commit then ends in HeuristicMixed
	 * or HeuristicHazard.
	 */
	boolean heuristic = false;
	boolean retry     = false;

	TimerListener timerListener;
	
	/**
	 * Seconds become ms, e.g. 30 gives 30000, and zero or negative gives 120000. The tid counter
	 * is static, so it is locked on the class.
	 */
	TxHolder(long to, TimerListener tl){ 
	    lease = to*1000;
	    if(lease<=0) lease = TxManagerKernel.defaultLease*1000;
	    // tid counter is shared, so lock on the kernel class
	    synchronized(TxManagerKernel.class){
		// At Long.MAX_VALUE the counter restarts, so the next tid is 1.
		if( tidCounter == Long.MAX_VALUE) tidCounter = 0;
		tid = ++tidCounter;
	    }
	    timerStart = System.currentTimeMillis();
	    resources = new LinkedList();
	    synchros  = new LinkedList();
	    status = StatusActive;
	    timerListener= tl;
	}

	public void setTimerStart(){
	    timerStart = System.currentTimeMillis();
	}

	/**
	 * Negative once the lease has run out; e.g. a 120000 ms lease started 30000 ms ago gives
	 * 90000.
	 */
	public long getTimeToLive(){
	    return lease - (System.currentTimeMillis() - timerStart );
	}

	public long getTimeToLive(long current){
	    return lease - (current - timerStart );
	}

	/**
	 * With to=60 (60000 ms): if 90000 ms remain, 60000 <= 90000, so lease = 150000. If only 20000
	 * ms remain, lease = 60000. timerStart is not reset here.
	 */
	void setLease(long to){
	    to=to*1000;		    
	    if(to<=0) to = TxManagerKernel.defaultLease*1000;
	    if( to <= getTimeToLive() ){
		lease = getTimeToLive() + to;
	    } else {
		lease = to;
	    }
	}

	public long getLease(){
	    return lease;
	}

	public Object getObject(){
	    return this;
	}
    
	public TimerListener getTimerListener(){
	    return timerListener;
	}

	/**
	 * Refused once the holder is prepared or committing/committed. Every other status, including
	 * RolledBack, becomes MarkedRollback.
	 */
	void rollback_only() throws Inactive {   
	    DebugTrace.method();
	    switch (status){
	    case StatusPrepared:
	    case StatusCommitted:
	    case StatusCommitting:

		throw new Inactive();
	    default: 
		new Exception().printStackTrace();
		status = StatusMarkedRollback;
	    }
	}

	/**
	 * Accepted only in a status the switch does not list, e.g. Active or Preparing. A holder
	 * marked for rollback throws TRANSACTION_ROLLEDBACK, and a completed one throws Inactive.
	 */
	synchronized  void addResource(Object res) throws Inactive {   
	    DebugTrace.method();
	    switch (status){
	    case StatusMarkedRollback:
		throw new TRANSACTION_ROLLEDBACK();
	    case StatusPrepared:
	    case StatusCommitted:
	    case StatusRolledBack:
	    case StatusCommitting:
	    case StatusRollingBack:
		throw new Inactive();
	    }
	    if( res instanceof TxResource ){
		ResEntry re = new ResEntry(res);
		// If the key cannot be read, the resource is registered without one: replay_completion
		// does not find it, but it is committed or rolled back with the transaction.
		try{  // let the application throw what it has to and not reject calls 
		    re.key = ((TxResource)res).getKey();
		} catch(RemoteException e){
		}
		resources.add(re);
		return;
	    }
	    // Reached for any non-TxResource; a null res fails here with a NullPointerException
	    // instead.
	    throw new IllegalArgumentException(res.getClass().getName());
	}

	/**
	 * Uses the same status checks as addResource. afterBegin is called at once, and a
	 * RemoteException from it still leaves the entry registered.
	 */
	synchronized  void addSynchro(Object sync) throws Inactive {
	    DebugTrace.method();
	    switch (status){
	    case StatusMarkedRollback:
		throw new TRANSACTION_ROLLEDBACK();
	    case StatusPrepared:
	    case StatusCommitted:
	    case StatusRolledBack:
	    case StatusCommitting:
	    case StatusRollingBack:
		throw new Inactive(); 
	    }
	    if( sync instanceof SessionSynchronization ) {
		synchros.add(new SyncEntry(sync));
		try {
		    ((SessionSynchronization)sync).afterBegin();
		} catch (RemoteException ex) {}
		return;
	    }
	    throw new IllegalArgumentException(sync.getClass().getName());
	}

     
	/**
	 * before runs first, so a failing beforeCompletion turns the commit into a rollback. There are
	 * three paths: already marked, exactly one resource (one phase), or two-phase. Each path ends
	 * with after and discardTransaction. With zero resources, prepare reports Committed and false,
	 * and after passes true.
	 */
	synchronized void commit() throws HeuristicMixed, HeuristicHazard {
	    DebugTrace.method();
	    before();
	    boolean mixed = false;
	    if(status == StatusMarkedRollback){
		// we are marked for rollback ... this implies no resource is prepared
		rollbackRealy();
		after();
		// A heuristic outcome overrides the rollback exception: HeuristicMixed if forgetAll
		// reports mixed, otherwise HeuristicHazard.
		if( heuristic ) {
		    mixed = forgetAll();
		    discardTransaction(this);
		    if( mixed ) throw new HeuristicMixed();
		    throw new HeuristicHazard();
		}
		discardTransaction(this);
		throw new TRANSACTION_ROLLEDBACK();
	    }
	    if ( resources.size() == 1 ){
		//try one phase commit 
		commitOnePhase();
		if(status == StatusMarkedRollback){
		    rollbackRealy();
		}
		after();
		if( status == StatusRolledBack ){
		    if( heuristic ) {
			mixed = forgetAll();
			discardTransaction(this);
			if( mixed ) throw new HeuristicMixed();
			throw new HeuristicHazard();
		    } 
		    discardTransaction(this);
		    // Gives the first recorded error or heuristic text, such as a RemoteException's
		    // toString from the one-phase commit.
		    String cause = getRolledBackCause();
		    if( cause != null ) throw new TRANSACTION_ROLLEDBACK(cause);
		    throw new TRANSACTION_ROLLEDBACK();
		}
		if( heuristic ) {
		    mixed = forgetAll();
		    discardTransaction(this);
		    if( mixed ) throw new HeuristicMixed();
		    throw new HeuristicHazard();
		}
		discardTransaction(this);
		return;
	    }
	    // True only if at least one resource stayed after voting; an all-read-only prepare returns
	    // false with status Committed.
	    boolean how = prepare();
	    if(status == StatusMarkedRollback){
		rollbackRealy();
		after();
		if( heuristic) {
		    mixed = forgetAll();
		    discardTransaction(this);
		    if( mixed ) throw new HeuristicMixed();
		    throw new HeuristicHazard();
		}
		discardTransaction(this);
		throw new TRANSACTION_ROLLEDBACK();
	    } 
	    if ( how ){
		commitRealy();
		if(status == StatusMarkedRollback){
		    rollbackRealy();
		    after();
		    if( heuristic) {
			mixed = forgetAll();
			discardTransaction(this);
			if( mixed ) throw new HeuristicMixed();
			throw new HeuristicHazard();
		    } 
		    discardTransaction(this);
		    throw new TRANSACTION_ROLLEDBACK();
		}
		if( status == StatusCommitted ){
		    after();
		    if(heuristic) {
			mixed = forgetAll();
			discardTransaction(this);
			if( mixed ) throw new HeuristicMixed();
			throw new HeuristicHazard();
		    } 
		}
	    } else { 
		// Nothing needed a second phase, so after reports the status prepare left, i.e. Committed.
		after();
	    }
	    discardTransaction(this);
	}

	/**
	 * Unlike commit, heuristic outcomes are forgotten here but never thrown.
	 */
	synchronized  void rollback(){
	    DebugTrace.method();
	    before();
	    rollbackRealy();
	    after();
	    if(heuristic) forgetAll();
	    discardTransaction(this);
	}
   
	/**
	 * Any Throwable from beforeCompletion marks the transaction for rollback. The remaining
	 * synchronizations are still called.
	 */
	void before(){
	    DebugTrace.method();
	    Iterator it = synchros.listIterator(0);
	    while(it.hasNext()){
		SyncEntry ent = (SyncEntry)it.next();
		Object sync = ent.getSynchro();
		try {
		    if(sync instanceof SessionSynchronization )
			((SessionSynchronization)sync).beforeCompletion();
		} catch ( Throwable t ){
		    t.printStackTrace();
		    status = StatusMarkedRollback;
		}
	    }
	}

	/**
	 * Resources are prepared in list order. The first rollback vote or exception marks the
	 * transaction and returns false. Read-only voters are removed because they need no second
	 * phase. E.g. votes ReadOnly then Commit leave one entry, set Prepared and return true.
	 */
	boolean prepare(){
	    DebugTrace.method();
	    boolean commitOk = false;
	    status = StatusPreparing;
	    Object res;
	    ResEntry ent = null;
	    long st = System.currentTimeMillis();
	    boolean retry = false;
	    boolean again = false;
	    do {
		retry = false;
		for (Iterator it = resources.listIterator(0);
		     it.hasNext(); ){
		    ent = (ResEntry)it.next();
		    res = ent.getResource();
		    if( status == StatusMarkedRollback ){
			// done we are rolledBack
			return false;
		    }
		    if( again ){
			if( !ent.retry ) continue;
		    } else {
			ent.retry = false;
		    }
		    if( res instanceof TxResource ){
			try {
			    ent.status = StatusPreparing;
			    ent.vote =((TxResource)res).prepare();
			    ent.status = StatusPrepared;		    
			    ent.retry = false;
			    if(ent.vote == TxResource.VoteRollback ){
				// fall back to the rollback, to rollback all of them
				status = StatusMarkedRollback;
				new Exception().printStackTrace();
				// The voter is dropped so rollbackRealy does not call it again.
				it.remove();
				return false;
			    }
			    if(ent.vote == TxResource.VoteReadOnly ){
				it.remove();
			    } else {
				commitOk = true;
			    }
			} catch (Throwable t){
			    t.printStackTrace();
			    // fall back to the rollback, to rollback all of them
			    status = StatusMarkedRollback;
			    return false;
			}
		    }
		}
		if(retry){
		    again = true;
		    try {
			Thread.sleep(500);
		    } catch (InterruptedException iex){}
		}
	    } while(retry && ((System.currentTimeMillis()-st)<lease));
	    if(retry){
		new Exception().printStackTrace();
		status = StatusMarkedRollback;
		return false;
	    }
	    // If every resource voted read-only, nothing is left to commit, so the transaction counts
	    // as committed.
	    if( resources.size()>0 ){
		status = StatusPrepared;
	    } else {
		status = StatusCommitted;
	    }
	    return commitOk;
	}

	/**
	 * Takes the single entry. Success removes it and marks it Committed; a RemoteException records
	 * error, and a HeuristicHazard records a heuristic outcome. In either failure case the entry
	 * is not Committed, so the transaction ends RolledBack.
	 */
	void commitOnePhase(){
	    DebugTrace.method();
	    if(status == StatusMarkedRollback) return;
	    status = StatusCommitting;
	    Iterator it = resources.listIterator(0);
	    ResEntry ent = (ResEntry)it.next();
	    ent.status = StatusCommitting;
	    Object res   = ent.getResource();
	    long st = System.currentTimeMillis();
	    boolean retry = false;
	    do{
		retry = false;
		if( res instanceof TxResource ){
		    try {
			((TxResource)res).commit_one_phase();
			it.remove();
			ent.status = StatusCommitted;
		    } catch ( RemoteException t){
			ent.error = t;
			t.printStackTrace();
		    } catch ( HeuristicHazard t ){
			t.printStackTrace();
			heuristic = true;
			ent.heuristic = t;
		    } 
		}
		if(retry){
		    try {
			Thread.sleep(500);
		    } catch (InterruptedException iex){}
		}
	    } while(retry && ((System.currentTimeMillis()-st)<lease));
		
	    if( ent.status != StatusCommitted ){
		status = StatusRolledBack;
	    } else {
		status = StatusCommitted;
	    }
	}


	/**
	 * Entries with a recorded heuristic are skipped. A RemoteException on the first resource
	 * attempted falls back to rollback; on later ones the entry just stays. NotPrepared leaves the
	 * entry, and any other Throwable is recorded as heuristic. Otherwise the status ends
	 * Committed.
	 */
	void commitRealy(){ // records heuristic outcomes for forgetAll()
	    DebugTrace.method();
	    if(status == StatusMarkedRollback) return;
	    status = StatusCommitting;
	    long st = System.currentTimeMillis();
	    boolean retry = false;
	    boolean first = true;
	    do{
		retry = false;
		for (Iterator it = resources.listIterator(0); it.hasNext(); ){
		    ResEntry ent   = (ResEntry)it.next();
		    if( ent.heuristic != null ){
			// A skipped heuristic entry also clears first, so later RemoteExceptions no longer
			// trigger the rollback fallback.
			first = false;
			continue;
		    }
		    ent.status = StatusCommitting;
		    Object res   = ent.getResource();
		    if( res instanceof TxResource ){
			try {
			    ((TxResource)res).commit();
			    it.remove();
			} catch ( RemoteException ex){
			    if(first){
				// fallback to rollback, the first one failed
				new Exception().printStackTrace();  
				status = StatusMarkedRollback;
				return;
			    }
			} catch ( NotPrepared ex){
			} catch ( Throwable ex){
			    heuristic = true;
			    ent.heuristic = ex;
			}
		    }
		    first = false;
		}
		if(retry){
		    try {
			Thread.sleep(500);
		    } catch (InterruptedException iex){}
		}
	    } while(retry && ((System.currentTimeMillis()-st)<lease));
	    status = StatusCommitted;
	}

	/**
	 * Each resource that rolls back is removed; a RemoteException leaves its entry without a
	 * heuristic, and other failures are recorded. The status always ends RolledBack.
	 */
	void rollbackRealy(){ // records heuristic outcomes for forgetAll()
	    DebugTrace.method();
	    status = StatusRollingBack;
	    for (Iterator it = resources.listIterator(0);
		 it.hasNext();){
		ResEntry ent   = (ResEntry)it.next();
		ent.status = StatusRollingBack;
		Object res   = ent.getResource();
		if( res instanceof TxResource ){
		    try {
			((TxResource)res).rollback();
			it.remove();
		    } catch ( RemoteException ex) {
		    } catch ( Throwable ex){
			ent.heuristic = ex;
			heuristic = true;
		    }
		}
	    }
	    status = StatusRolledBack;
	    if(heuristic) {}
	}

	/**
	 * afterCompletion gets true only when the status is StatusCommitted. Failures are ignored, and
	 * every entry is removed.
	 */
	void after(){
	    DebugTrace.method();
	    Iterator it = synchros.listIterator(0);
	    while(it.hasNext()){
		SyncEntry ent = (SyncEntry)it.next();
		Object sync = ent.getSynchro();
		try {
		    if(sync instanceof SessionSynchronization )
			((SessionSynchronization)sync).afterCompletion(
			    (status == StatusCommitted)
				);
		} catch ( Throwable t ){
		}
		it.remove();
	    }
	}

	/**
	 * Tells each resource with a recorded heuristic to forget and drops its entry. Returns true
	 * for any HeuristicMixed, or for HeuristicCommit and HeuristicRollback together; e.g.
	 * HeuristicCommit alone gives false, and commit then throws HeuristicHazard.
	 */
	boolean forgetAll(){
	    boolean hCommit = false;
	    boolean hRollback = false;
	    boolean hMixed = false;
	    DebugTrace.method();
	    for (Iterator it = resources.listIterator();
		 it.hasNext(); ){
		ResEntry ent   = (ResEntry)it.next();
		if( ent.heuristic == null ) continue;
		if(ent.heuristic instanceof HeuristicCommit ){
		    hCommit = true;
		} else if(ent.heuristic instanceof HeuristicRollback ){
		    hRollback = true;
		} else if(ent.heuristic instanceof HeuristicMixed ){
		    hMixed = true;
		}
		Object  res = ent.getResource();
		try{	
		    if( res instanceof TxResource ){
			((TxResource)res).forget();
		    }
		} catch ( Throwable t ){
		}
		it.remove();
	    }
	    if( hMixed ) return true;
	    if( hCommit && hRollback )  return true;
	    return false;
	}

	
	/**
	 * Entries registered without a key (null) never match, because the call is key.equals and not
	 * ent.key.equals.
	 */
	ResEntry getResourceEntry(String key){
	    for(Iterator it = resources.listIterator(0);
		it.hasNext();){
		ResEntry ent   = (ResEntry)it.next();
		if(key.equals(ent.key)) return ent;
	    }
	    return null;
	}

	/**
	 * Synchronized on the holder; timer calls this while holding txMutex.
	 */
	synchronized boolean hasResources(){
	    return resources.size()>0;
	}

	synchronized boolean hasSynchronizations(){
	    return synchros.size()>0;
	}

	/**
	 * Entries are checked in order, and within an entry error wins over heuristic.
	 */
	String getRolledBackCause(){
	    Iterator it = resources.listIterator(0);
	    while(it.hasNext()){
		ResEntry ent = (ResEntry)it.next();
		if( ent.error != null ) return ent.error.toString();
		if( ent.heuristic != null ) return ent.heuristic.toString();
	    }
	    return null;
	}

	/**
	 * Per-resource state: key links replay_completion to the entry, vote is set by prepare, and
	 * error and heuristic record failures.
	 */
	class ResEntry {
	    Object resource;
	    String key;
	    int vote;
	    volatile int status = StatusActive;
	    Throwable heuristic;
	    Throwable error;
	    boolean retry;
	    
	    ResEntry(Object res){
		resource = res;
		if( res instanceof TxResource ){
		}
	    }

	    synchronized int getVote(){
		return vote;
	    }

	    synchronized Object getResource(){
		return resource;
	    }

	    public String toString(){
		StringBuffer sb = new StringBuffer("\t\t<res-entry>\n");
		sb.append("\t\t\t<resource>").append(resource).append("</resource>\n");
		sb.append("\t\t\t<key>").append(key).append("</key>\n");
		sb.append("\t\t\t<vote>").append(getVoteName(vote)).append("</vote>\n");
		sb.append("\t\t\t<heuristic>").append(heuristic).append("</heuristic>\n");
		sb.append("\t\t\t<retry>").append((new Boolean(retry)).toString()).append("</retry>\n");
		sb.append("\t\t</res-entry>\n");
		return  sb.toString();
	    }

	    /**
	     * Any other value, such as a vote not yet set by prepare, prints as "-".
	     */
	    String getVoteName(int vote){
		switch(vote){
		case TxResource.VoteCommit:
		    return "VoteCommit";
		case TxResource.VoteRollback:
		    return "VoteRollback";
		case TxResource.VoteReadOnly:
		    return "VoteReadOnly";
		}
		return "-";
	    }
	}
	
	/**
	 * Wraps one registered synchronization for before and after.
	 */
	class SyncEntry {
	    Object synchro;
	    SyncEntry(Object sync ){
		synchro = sync;
	    }

	    synchronized Object getSynchro(){
		return synchro;
	    }
	    
	    public String toString(){
		StringBuffer sb = new StringBuffer("\t\t<sync-entry>\n");
		sb.append("\t\t\t<synchronization>").append(synchro).append("</synchronization>\n");
		sb.append("\t\t</sync-entry>\n");
		return  sb.toString();
	    }

	}
	
	/**
	 * Builds a nested fragment used by the kernel's toString and by the commit and rollback
	 * traces: tid, status name, lease, then all resource and synchronization entries.
	 */
	public String toString(){
	    StringBuffer sb = new StringBuffer("\t<tx-holder>\n");
	    sb.append("\t\t<tid>").append(Long.toString(tid)).append("</tid>\n");
	    sb.append("\t\t<status>").append(getStatusName(status)).append("</status>\n");
	    sb.append("\t\t<lease>").append(Long.toString(lease)).append("</lease>\n");
	    Iterator it = resources.listIterator(0);
	    while(it.hasNext()){
		ResEntry ent = (ResEntry)it.next();
		sb.append(ent.toString());
	    }
	    it = synchros.listIterator(0);
	    while(it.hasNext()){
		SyncEntry ent = (SyncEntry)it.next();
		sb.append(ent.toString());
	    }
	    sb.append("\t</tx-holder>\n");
	    return  sb.toString();
	}
	
	/**
	 * StatusNoTransaction falls through to StatusUnknown.
	 */
	String getStatusName(int status){
	    switch(status){
	    case StatusActive:
		return "StatusActive";
	    case StatusMarkedRollback: 
		return "StatusMarkedRollback";
	    case StatusPrepared: 
		return "StatusPrepared";
	    case StatusCommitted: 
		return "StatusCommitted";
	    case StatusRolledBack: 
		return "StatusRolledBack";
	    case StatusPreparing:
		return "StatusPreparing";
	    case StatusCommitting:
		return "StatusCommitting";
	    case StatusRollingBack: 
		return "StatusRollingBack";
	    default:
		return "StatusUnknown";
	    }
	}
    }

}
