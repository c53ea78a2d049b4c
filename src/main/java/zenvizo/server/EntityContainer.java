/*
 * Runs one entity bean instance for the server and carries out each call made on it. The
 * constructor loads the bean class through the deployment jar's class loader. execute is the
 * per-call entry point: it blocks concurrent entry, gives the bean its context on first use, and
 * loads state before and stores it after business calls. It also drives ejbCreate/ejbPostCreate
 * and ejbRemove and invokes the bean by reflection inside a transaction context. methodType
 * records the current lifecycle phase and decides which EntityContext methods are allowed. Under
 * container persistence, bean fields are moved to and from JDBC statements, and registering as a
 * Synchronization makes beforeCompletion store state before the transaction completes.
 */
package zenvizo.server;

import java.io.InvalidObjectException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.ejb.CreateException;
import javax.ejb.DuplicateKeyException;
import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.NoSuchEntityException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.UserTransaction;

import zenvizo.server.deploy.Entity;
import zenvizo.server.deploy.runtime.EntityRepository;
import zenvizo.server.deploy.runtime.FieldMap;
import zenvizo.server.deploy.runtime.RtEjb;

public class EntityContainer
	extends BeanContainer
	implements EntityContext, Synchronization, Serializable
{
	/**
	 * Cached "name#sessionIdentity" string built lazily by isEquivalent; every method that changes
	 * the session identity sets it back to null so it is rebuilt.
	 */
	String entityId;		
	transient EntityBean ejb;
	transient Entity entity;
	/**
	 * When true, execute neither tests nor sets inExecution, so overlapping calls on one container
	 * are allowed.
	 */
	boolean reentrant = false;
	/**
	 * True only when the deployment's persistence type is exactly "Container"; it switches on the
	 * JDBC reads and writes in ejbLoad, ejbStore, ejbCreate and ejbRemove.
	 */
	boolean containerPersistence = false;
	Object primaryKey;
	/**
	 * Set by ejbActivate and cleared by ejbLoad, ejbStore, ejbPassivate and destroy; while set,
	 * the next business call reloads state first.
	 */
	boolean activated;
	boolean ready = false;
	/**
	 * Cleared by the first execute, which is the only place setEntityContext is called outside
	 * ejbActivate.
	 */
	boolean firstUse = true;

	EntityContainer(RtEjb rtso)
		throws Exception
	{
		super(rtso);

		entity = (Entity) rtso.getServerObject();

		this.reentrant = entity.getReentrant();
		this.containerPersistence = 
			"Container".equals(entity.getPersistenceType());

		try
		{
			// The bean class is resolved through the jar's own class loader, so bean classes need
			// not be visible to the server's loader; any failure is printed and rethrown as
			// EJBException.
			target = 
				entity.getJar().getClassLoader()
					.loadClass(entity.getEjbClass()).newInstance();
		}
		catch (Exception x)
		{
			x.printStackTrace();
			throw new EJBException(x);
		}

		// "E" is the session identity used while no primary key is bound; setPrimaryKey and
		// ejbCreate replace it, and ejbPassivate and unsetPrimaryKey put it back.
		sessionIdentity = "E";
	}


	void setReady(boolean how)
	{
		this.ready = how;
	}


	boolean getReady()
	{
		return ready;
	}


	/**
	 * Binds this pooled container to an existing key without running ejbCreate. methodType is
	 * saved, set to 0 while the identity changes and then restored, so the caller's phase
	 * survives; entityId is cleared so isEquivalent rebuilds it from the new identity.
	 */
	public void setPrimaryKey(Object pc)
	{
            int mt = methodType;
            methodType = 0;
            setSessionIdentity(pc.toString());
            entityId = null;
            this.primaryKey = pc;
            methodType = mt;
	}


	public void unsetPrimaryKey()
	{
		this.primaryKey = null;
		this.ready = false;
		setSessionIdentity("E");
		entityId = null;
	}


	public Object getHandle()
	{
		return getObjectHandler();
	}


	@Override
	public Object execute(String met, Method method, Object[] params, ExecutionContext ctx)
		throws Exception
	{
            // Set when state must be written back after the call: after ejbLoad for a business
            // method, or after ejbCreate.
            boolean store = false;
            synchronized (this)
            {
                // Counted on every call, reentrant or not, before the concurrency check.
                executions++;
                // The inExecution flag is tested and set under the lock, and only when reentrant
                // is not set.
                if (! reentrant)
                {
                    if (inExecution)
                    {
                        throw new EJBException("Concurrent execution not allowed");
                    }
                    inExecution = true;
                }
            }

            // methodSign is the full method key; getTransAttribute, setRollbackOnly,
            // getRollbackOnly and the ejbPostCreate lookup below all read it.
            methodSign = met;
            setExecutionContext(ctx);

            //----- Fire start  -----

            if (startListener != null)
                startListener.started(new java.util.EventObject(this));

            //---------------------------
            //  begin processing
            //---------------------------

            // removed
            if (state == REMOVED)
            {
                // REMOVED is set when ejbRemove is called, so every later call on this container
                // fails here.
                inExecution = false;
                throw new NoSuchObjectException(name);
            }

            execContext.setObjectHandler(getObjectHandler());

            // first run
            if (firstUse)
            {
                // setEntityContext runs once per container, on its first call. MET_SESSION_CONTEXT makes
                // getEJBObject and getPrimaryKey throw while it runs.
                firstUse = false;
                try
                {
                    ejb = (EntityBean) target;
                    methodType = MET_SESSION_CONTEXT;
                    ejb.setEntityContext(this);
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                    throw new EJBException(x);
                }
            }

            String classMethodName = method.getName();
            int transAttribute = getTransAttribute(methodSign);

            //-----  Remote interface methods (EJBObject) -----

            // Return the primary key
            if (classMethodName.equals("getPrimaryKey"))
            {
                inExecution = false;
                return primaryKey;
            }

            //-----  Business methods -----

            if (isBusinessMethod(classMethodName))
            {
                // State is loaded when the transaction attribute is TX_NOT_SUPPORTED, when this call begins a
                // transaction, or on the first call after activation. Setting store pairs the load
                // with an ejbStore after the call. ejbLoad clears activated, so activation causes
                // only one reload.
                if ((transAttribute == TX_NOT_SUPPORTED) ||
                    beginTx ||
                    activated)
                {
                    try
                    {
                        ejbLoad();
                        store = true;
                    }
                    catch (Exception x)
                    {
                        inExecution = false;
                        throw x;
                    }
                }
                methodType = MET_BUSINESS;
            }

            //-----  ejb methods -----

            else
            {

                // Remove the bean 
                if (classMethodName.equals("ejbRemove"))
                {
                    // REMOVED is set before the bean's ejbRemove actually runs, so even a failing
                    // remove leaves the container unusable.
                    methodType = MET_EJB_REMOVE;
                    state = REMOVED;
                }

                // find method
                else if (classMethodName.startsWith("ejbFind"))
                {
                    methodType = MET_EJB_FIND;
                }

            }

            // Registration makes the transaction call beforeCompletion, which stores the bean's
            // state before the transaction completes.
            if (beginTx)
                currentTx.registerSynchronization(this);

            //-----  Bean specific methods (ejbCreate...) -----

            if (classMethodName.startsWith("ejbCreate"))
            {
                // CREATED means ejbCreate already ran on this container, so a second create is
                // refused.
                if (state == CREATED)
                {
                    inExecution = false;
                    throw new EJBException(new IllegalStateException("created"));
                }

                // MET_EJB_CREATE keeps getPrimaryKey and getEJBObject unavailable until the key
                // exists.
                methodType = MET_EJB_CREATE;
                state = CREATED;
                store = true;
            }

            //---------------------------
            // Invoke the target method
            //---------------------------

            Object ret = null;

            try
            {
                // If entering the transaction context fails, the bean method is never invoked;
                // inExecution is cleared so the container can take later calls.
                setTransactionContext(method);
            }
            catch (Exception x)
            {
                inExecution = false;
                throw x;
            }

            try
            {
                ret = method.invoke(target, params);
            }
            catch (InvocationTargetException itx)
            {
                // The bean's own exception is unwrapped from the reflection wrapper before being
                // handed to throwRightException; every catch first ends the transaction context
                // with the failure and clears inExecution.
                endTransactionContext(method, (Exception) itx.getTargetException());
                inExecution = false;
                execContext.setObjectHandler(getObjectHandler());
                throwRightException(itx.getTargetException(), method);
            }
            catch (IllegalArgumentException iax)
            {
                endTransactionContext(method, iax);
                inExecution = false;
                execContext.setObjectHandler(getObjectHandler());
                throw new EJBException(new InvalidObjectException(iax.getMessage()));
            }
            catch (IllegalAccessException iaex)
            {
                endTransactionContext(method, iaex);
                inExecution = false;
                execContext.setObjectHandler(getObjectHandler());
                throw new EJBException(iaex);
            }
            catch (Throwable th)
            {
                endTransactionContext(method, th);
                inExecution = false;
                if (th instanceof Exception)
                    throw new EJBException((Exception)th);
                else
                    throw new EJBException(th.toString());
            }

            // return value?
            if (! method.getReturnType().equals(void.class))
            {
                // With container persistence the key is the key field's value after the row has
                // been inserted; otherwise the bean's return value is the key. Either way it must
                // not be null, since toString is called on it next.
                if (classMethodName.equals("ejbCreate"))
                {
                    if (containerPersistence)
                    {
                        try
                        {
                            primaryKey = createState();
                        }
                        catch (Exception x)
                        {
                            endTransactionContext(method, x);
                            inExecution = false;
                            throw x;
                        }
                    }
                    else
                        primaryKey = ret;

                    setSessionIdentity(primaryKey.toString());
                    entityId = null;

                    execContext.setObjectHandler(getObjectHandler());

                    methodType = MET_EJB_POST_CREATE;

                    fireStateChanged(4);

                    // Call postCreate

                    StringBuffer pcName = new StringBuffer("ejbPost");
                    // Builds the matching post-create name from the signature, e.g.
                    // "ejbCreate(int)" minus its first three characters gives "Create(int)", so
                    // the lookup is for "ejbPostCreate(int)".
                    pcName.append(methodSign.substring(3));

                    Method pc = entity.getMethod(pcName.toString());
                    if (pc == null)
                    {
                        String mn = pcName.toString();
                        endTransactionContext(method, new NoSuchMethodException(mn));
                        inExecution = false;
                        throw new EJBException(new NoSuchMethodException(mn));
                    }

                    try
                    {
                        // ejbPostCreate receives the same arguments as ejbCreate.
                        ret = pc.invoke(target, params);
                    }
                    catch (InvocationTargetException itx)
                    {
                        endTransactionContext(pc, (Exception) itx.getTargetException());
                        inExecution = false;
                        throwRightException(itx.getTargetException(), method);
                    }
                    catch (IllegalArgumentException iax)
                    {
                        endTransactionContext(pc, iax);
                        inExecution = false;
                        discard = true;
                        throw new EJBException(new InvalidObjectException(iax.getMessage()));
                    }
                    catch (IllegalAccessException iaex)
                    {
                        endTransactionContext(pc, iaex);
                        discard = true;
                        inExecution = false;
                        throw new EJBException(iaex);
                    }
                    catch (Throwable th)
                    {
                        endTransactionContext(pc, th);
                        inExecution = false;
                        if (th instanceof Exception)
                            throw new EJBException((Exception)th);
                        else
                            throw new EJBException(th.toString());
                    }

                    endTransactionContext(pc, null);
                    inExecution = false;
                    // The create path ends here, so no ejbStore follows it; the new key stays in
                    // primaryKey and the session identity.
                    return null;        // no return value
                }
                else
                    execContext.setObjectHandler(getObjectHandler());
            }
            else if (classMethodName.equals("ejbRemove"))
            {
                // The row is deleted only after the bean's own ejbRemove has returned without
                // error, and only when that method returns void.
                if (containerPersistence)
                    removeState();
            }

            // An ejbCreate with a non-void return type has already returned above, so this runs
            // only for business calls that loaded state and for void-returning ejbCreate methods.
            if (store)
            {
                try
                {
                    ejbStore();
                }
                catch (Exception x)
                {
                    endTransactionContext(method, x);
                    inExecution = false;
                    throw x;
                }
            }

            // A null exception ends the transaction context as a success.
            endTransactionContext(method, null);
            inExecution = false;
            return ret;
	}


	EntityBean getBean()
	{
		return (EntityBean) this.target;
	}


	Entity getEntity()
	{
		return (Entity) this.application;
	}


	//----------------------------------------------------------------
	//
	// Bean life cycle
	//
	//----------------------------------------------------------------

	public void ejbActivate()
		throws EJBException, RemoteException
	{
		// The context is set again before ejbActivate, and activated makes the next business call
		// run ejbLoad first.
		methodType = MET_EJB_ACTPASS;
		activated = true;
		ejb = (EntityBean) this.target;
		ejb.setEntityContext(this);
		ejb.ejbActivate();
	}


	public void ejbPassivate()
		throws EJBException, RemoteException
	{
		// After the bean's ejbPassivate, the key, identity and state are reset, so the container
		// can later be bound to another key.
		methodType = MET_EJB_ACTPASS;
		activated = false;
		ejb.ejbPassivate();
		this.primaryKey = null;
		setSessionIdentity("E");
		entityId = null;
		state = INITIAL;
	}


	public void ejbLoad()
		throws EJBException, RemoteException
	{
		methodType = MET_EJB_LOAD;
		activated = false;
		// The row is copied into the bean's fields before the bean's ejbLoad, so the bean sees the
		// stored values.
		if (containerPersistence)
			readState();
		ejb.ejbLoad();
	}


	public void ejbStore()
		throws EJBException, RemoteException
	{
		methodType = MET_EJB_STORE;
		activated = false;
		// Fields are written before the bean's ejbStore hook runs; beforeCompletion writes them
		// again afterwards so changes made in that hook also reach the table.
		if (containerPersistence)
			saveState();
		ejb.ejbStore();
	}



	/**
	 * Failures from unsetEntityContext are ignored. MET_SESSION_CONTEXT keeps the context methods
	 * unavailable meanwhile.
	 */
	public void destroy()
	{
		activated = false;
		try
		{
			methodType = MET_SESSION_CONTEXT;
			ejb.unsetEntityContext();
		}
		catch (EJBException ejbx)
		{
		}
		catch (RemoteException rx)
		{
		}
	}


	/**
	 * Everything except exactly "ejbCreate", "ejbRemove" and names starting with "ejbFind" counts
	 * as a business method and gets the load/store handling.
	 */
	private boolean isBusinessMethod(String met)
	{
		return ! met.equals("ejbCreate") &&
			   ! met.equals("ejbRemove") &&
			   ! met.startsWith("ejbFind");
	}


	//----------------------------------------------------------------
	//
	// Implementation of EntityContext
	//
	//----------------------------------------------------------------

	public EJBObject getEJBObject()
		throws IllegalStateException
	{
		// Refused during ejbCreate, while the entity context is being set or cleared, and during
		// finders, since no identity is bound then.
		if ((methodType == MET_EJB_CREATE) ||
			(methodType == MET_SESSION_CONTEXT)  ||
			(methodType == MET_EJB_FIND))
		{
			throw new IllegalStateException();
		}
		else if (target == null)
			throw new IllegalStateException();
		else
			return execContext.getEJBObject();
	}


	public Object getPrimaryKey()
	{
		if ((methodType == MET_EJB_CREATE) ||
			(methodType == MET_SESSION_CONTEXT)  ||
			(methodType == MET_EJB_FIND))
		{
			// The stack trace is printed before throwing so the calling phase shows up in the
			// output.
			new Exception().printStackTrace();
			throw new IllegalStateException();
		}
		else
			return primaryKey;
	}

	/**
	 * isEquivalent uses this to read another container's key whatever phase it is in; methodType
	 * is saved, set to 0 and restored, so that container's phase is unchanged afterwards.
	 */
	Object forceGetPrimaryKey()
	{
		int mt = methodType;
		methodType = 0;
		Object pk = getPrimaryKey();
		methodType = mt;
		return pk;
	}

	@Override
	public UserTransaction getUserTransaction()
	{
		// Always throws: this context never hands an entity bean a UserTransaction.
		throw new IllegalStateException();
	}

	//----------------------------------------------------------------
	//
	// Rollback control
	//
	//----------------------------------------------------------------

	@Override
	public void setRollbackOnly()
		throws IllegalStateException
	{
		// Refused while methodType is MET_EJB_ACTPASS or MET_SESSION_CONTEXT, without a transaction, or when the method's
		// attribute is TX_SUPPORTS.
		if ((methodType == MET_EJB_ACTPASS) ||
			(methodType == MET_SESSION_CONTEXT))
		{
			throw new IllegalStateException();
		}
		else if (currentTx == null)
			throw new IllegalStateException("No transaction context");
		
		else if (getTransAttribute(methodSign) == TX_SUPPORTS)
			throw new IllegalStateException("Supports transaction attribute");
		else
		{	
			try
			{
				currentTx.setRollbackOnly();
			}
			catch (Exception x)
			{
				throw new IllegalStateException(x.toString());
			}
		}
	}


	@Override
	public boolean getRollbackOnly()
		throws IllegalStateException
	{
		// Uses the same refusals as setRollbackOnly; otherwise it returns true only when the
		// status is STATUS_MARKED_ROLLBACK.
		if ((methodType == MET_EJB_ACTPASS) ||
			(methodType == MET_SESSION_CONTEXT))
		{
			throw new IllegalStateException();
		}
		else if (currentTx == null)
			throw new IllegalStateException("No transaction context");

		else if (getTransAttribute(methodSign) == TX_SUPPORTS)
			throw new IllegalStateException("Supports transaction attribute");
		else
		{
			try
			{
				return currentTx.getStatus() == Status.STATUS_MARKED_ROLLBACK;
			}
			catch (Exception x)
			{
				throw new IllegalStateException(x.toString());
			}
		}
	}


	//----------------------------------------------------------------
	//
	// Implementation of Synchronization
	//
	//----------------------------------------------------------------

	public void beforeCompletion()
	{
		try
		{
			// A failed store is logged and turned into IllegalStateException, which propagates out
			// of the transaction's completion callback.
			ejbStore();
		}
		catch (Exception x)
		{
			String msg = zenvizo.util.LogRecord.getServerString("action.ejb-store-error");
			log(msg, "ejbStore", x);
			throw new IllegalStateException(x.toString());
		}

		if (containerPersistence)
			saveState();
	}


	public void afterCompletion(int status)
	{
	}


	@Override
	public boolean isEquivalent(Object o)
	{
		// A String is compared with "name#sessionIdentity", e.g. name "Account" with identity "42"
		// gives "Account#42". Containers and PKHandlers match when the names are equal and the
		// keys are equal, or both are null. Anything else, including a null key against a non-null
		// one, gives false.
		if (o == this)
			return true;

		if (o == null)
			return false;

		if (o instanceof String)
		{
			if (entityId == null)
			{
                            StringBuffer sb = new StringBuffer(getName());
                            sb.append('#').append(sessionIdentity);
                            entityId = sb.toString();
			}

			return entityId.equals((String) o);
		}
		else if (o instanceof EntityContainer)
		{
                    EntityContainer act = (EntityContainer) o;

                    if (! getName().equals(act.getName()))
                        return false;

                    if (primaryKey != null)
                        return primaryKey.equals(act.forceGetPrimaryKey());
                    else if (act.forceGetPrimaryKey() == null)
                        return true;
		}
		else if (o instanceof PKHandler)
		{
                    PKHandler h = (PKHandler) o;

                    if (! getName().equals(h.getName()))
                        return false;

                    if (primaryKey != null)
                        return primaryKey.equals(h.getPrimaryKey());
                    else if (h.getPrimaryKey() == null)
                        return true;
		}

		return false;
	}


	private Object createState()
		throws DuplicateKeyException, javax.ejb.CreateException
	{
		// Inserts the bean's fields as a new row and returns the key field's value.
		EntityRepository er = ((RtEjb) rtServerObject).getEntityRepository();

		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			conn =
				manager.getConnection(er.getJdbcDataSource());

			// Does the table exist?
			if (er.isExists() &&
				! zenvizo.util.SqlUtil.tableExists(conn, er.getTableName()))
			{
				// Try to create it
				try
				{
					zenvizo.util.SqlUtil.createTable(conn,
						((RtEjb) rtServerObject).getSqlCreateTableRequest(ejb));
				}
				catch (java.sql.SQLException e)
				{
					throw new CreateException(er.getTableName());
				}
			}
			else // Check for duplicate
			{
				try
				{
					ps =
						conn.prepareStatement(((RtEjb) rtServerObject)
						.getSqlPrimaryKeyQueryRequest(ejb));
					setSqlValues((FieldMap)
						er.getSearch().get(entity.getPrimkeyField()), 1, ps);
					ResultSet rs = ps.executeQuery();
					// A row with the same key means a duplicate; the resources are closed before
					// DuplicateKeyException is thrown, which is not caught below.
					if (rs.next())
					{
						rs.close();
						ps.close();
						conn.close();
						throw new DuplicateKeyException(entity.getPrimkeyField());
					}
					rs.close();
					ps.close();
				}
				catch (java.sql.SQLException e)
				{
					throw new EJBException(e);
				}
			}

			// Insert record

			ps =
				conn.prepareStatement(((RtEjb) rtServerObject).getSqlInsertRequest(ejb));
			// Fields are bound in FieldMap order from parameter 1, so that order must match the
			// column order of the insert statement RtEjb builds.
			for (int i = 0; i < er.getFieldMap().length; i++)
				setSqlValues(er.getFieldMap()[i], i+1, ps);
			ps.executeUpdate();
			// Commits only when the connection is not in auto-commit mode, so the row is written
			// before the connection is closed.
			if (! conn.getAutoCommit())
				conn.commit();
			ps.close();
			conn.close();

			Object obj = ((FieldMap) er.getSearch().get(entity.getPrimkeyField()))
							.getField().get(ejb);

			return obj;
		}
		catch (java.sql.SQLException e)
		{
			throw new EJBException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new EJBException(e);
		}
		finally
		{
			closeQuietly(ps, conn);
		}
	}


	private void saveState()
	{
		EntityRepository er = ((RtEjb) rtServerObject).getEntityRepository();

		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			conn =
				manager.getConnection(er.getJdbcDataSource());

			ps =
				conn.prepareStatement(((RtEjb) rtServerObject).getSqlUpdateRequest(ejb));
			int i;
			((FieldMap) er.getSearch().get(entity.getPrimkeyField())).getField().set(ejb, primaryKey);
			for (i = 0; i < er.getFieldMap().length; i++)
				setSqlValues(er.getFieldMap()[i], i+1, ps);
			// After the loop i equals the field count, so the key is the last parameter: with 3
			// mapped fields they take 1 to 3 and the key takes 4.
			setSqlValues((FieldMap) er.getSearch().get(entity.getPrimkeyField()), i+1, ps);
			ps.executeUpdate();
			if (! conn.getAutoCommit())
				conn.commit();
			ps.close();
			conn.close();
		}
		catch (java.sql.SQLException e)
		{
			throw new EJBException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new EJBException(e);
		}
		finally
		{
			closeQuietly(ps, conn);
		}
	}


	private void removeState()
	{
		EntityRepository er = ((RtEjb) rtServerObject).getEntityRepository();

		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			conn =
				manager.getConnection(er.getJdbcDataSource());

			ps =
				conn.prepareStatement(((RtEjb) rtServerObject).getSqlDeleteRequest(ejb));
			((FieldMap) er.getSearch().get(entity.getPrimkeyField())).getField().set(ejb, primaryKey);
			// The delete statement takes the key as its only parameter.
			setSqlValues((FieldMap) er.getSearch().get(entity.getPrimkeyField()), 1, ps);
			ps.executeUpdate();
			if (! conn.getAutoCommit())
				conn.commit();
			ps.close();
			conn.close();
		}
		catch (java.sql.SQLException e)
		{
			throw new EJBException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new EJBException(e);
		}
		finally
		{
			closeQuietly(ps, conn);
		}
	}


	private void readState()
		throws NoSuchEntityException
	{
		EntityRepository er = ((RtEjb) rtServerObject).getEntityRepository();

		Connection conn = null;
		PreparedStatement ps = null;
		try
		{
			conn =
				manager.getConnection(er.getJdbcDataSource());

			ps =
				conn.prepareStatement(((RtEjb) rtServerObject).getSqlQueryRequest(ejb));
			// A pooled container only gets the key (setPrimaryKey), so the bean's key field, which
			// the statements bind, is set from it (as in saveState and removeState).
			((FieldMap) er.getSearch().get(entity.getPrimkeyField())).getField().set(ejb, primaryKey);
			setSqlValues((FieldMap) er.getSearch().get(entity.getPrimkeyField()), 1, ps);
			ResultSet rs = ps.executeQuery();
			// No matching row raises NoSuchEntityException after the resources are closed.
			if (! rs.next())
			{
				rs.close();
				ps.close();
				conn.close();
				throw new NoSuchEntityException(entity.getPrimkeyField()+": record not found");
			}

			// Columns are read by position in FieldMap order, the same order the insert and update
			// statements bind.
			for (int i = 0; i < er.getFieldMap().length; i++)
				getSqlValues(er.getFieldMap()[i], i+1, rs);

			rs.close();
			ps.close();
			conn.close();
		}
		catch (java.sql.SQLException e)
		{
			throw new EJBException(e);
		}
		catch (IllegalAccessException e)
		{
			throw new EJBException(e);
		}
		finally
		{
			closeQuietly(ps, conn);
		}
	}


	/**
	 * Null and already-closed resources are skipped and SQLExceptions ignored, so the finally
	 * blocks can call this even after the normal path has closed everything.
	 */
	private static void closeQuietly(PreparedStatement ps, Connection conn)
	{
		try
		{
			if (ps != null && ! ps.isClosed())
				ps.close();
		}
		catch (java.sql.SQLException e)
		{
		}
		try
		{
			if (conn != null && ! conn.isClosed())
				conn.close();
		}
		catch (java.sql.SQLException e)
		{
		}
	}


	/**
	 * Chooses the JDBC setter from the field's declared type name. Primitive fields come back
	 * boxed from Field.get and are unboxed; a char is stored as a one-character string;
	 * java.util.Date becomes java.sql.Date; "[B" goes through setBytes; other array types must
	 * hold a java.sql.Array or the cast fails; every other type uses setObject.
	 */
	void setSqlValues(FieldMap f, int idx, PreparedStatement ps)
		throws java.sql.SQLException, IllegalAccessException, ClassCastException
	{
		if (f.getField().getType().getName().equals("java.lang.String"))
			ps.setString(idx, (String) f.getField().get(ejb));
		else if (f.getField().getType().getName().equals("boolean"))
			ps.setBoolean(idx, ((Boolean) f.getField().get(ejb)).booleanValue());
		else if (f.getField().getType().getName().equals("byte"))
			ps.setByte(idx, ((Byte) f.getField().get(ejb)).byteValue());
		else if (f.getField().getType().getName().equals("short"))
			ps.setShort(idx, ((Short) f.getField().get(ejb)).shortValue());
		else if (f.getField().getType().getName().equals("int"))
			ps.setInt(idx, ((Integer) f.getField().get(ejb)).intValue());
		else if (f.getField().getType().getName().equals("long"))
			ps.setLong(idx, ((Long) f.getField().get(ejb)).longValue());
		else if (f.getField().getType().getName().equals("double"))
			ps.setDouble(idx, ((Double) f.getField().get(ejb)).doubleValue());
		else if (f.getField().getType().getName().equals("float"))
			ps.setFloat(idx, ((Float) f.getField().get(ejb)).floatValue());
		else if (f.getField().getType().getName().equals("char"))
		{
			char[] ct = new char[1];
			ct[0] = ((Character) f.getField().get(ejb)).charValue();
			ps.setString(idx, new String(ct));
		}
		else if (f.getField().getType().getName().equals("java.util.Date"))
			ps.setDate(idx, 
				new java.sql.Date(
					((java.util.Date) f.getField().get(ejb)).getTime()));
		else if (f.getField().getType().getName().equals("[B"))
			ps.setBytes(idx, (byte[]) f.getField().get(ejb));
		else if (f.getField().getType().getName().startsWith("["))
			ps.setArray(idx, (java.sql.Array) f.getField().get(ejb));
		else
			ps.setObject(idx, f.getField().get(ejb));
	}


	/**
	 * Reverse of setSqlValues by declared type name. There is no java.util.Date branch, so such
	 * fields take getObject. A char field takes the first character of the column string, so a
	 * null column throws NullPointerException and an empty one StringIndexOutOfBoundsException.
	 */
	void getSqlValues(FieldMap f, int idx, ResultSet rs)
		throws java.sql.SQLException, IllegalAccessException, ClassCastException
	{
		if (f.getField().getType().getName().equals("java.lang.String"))
			f.getField().set(ejb, rs.getString(idx));
		else if (f.getField().getType().getName().equals("boolean"))
			f.getField().setBoolean(ejb, rs.getBoolean(idx));
		else if (f.getField().getType().getName().equals("byte"))
			f.getField().setByte(ejb, rs.getByte(idx));
		else if (f.getField().getType().getName().equals("short"))
			f.getField().setShort(ejb, rs.getShort(idx));
		else if (f.getField().getType().getName().equals("int"))
			f.getField().setInt(ejb, rs.getInt(idx));
		else if (f.getField().getType().getName().equals("long"))
			f.getField().setLong(ejb, rs.getLong(idx));
		else if (f.getField().getType().getName().equals("double"))
			f.getField().setDouble(ejb, rs.getDouble(idx));
		else if (f.getField().getType().getName().equals("float"))
			f.getField().setFloat(ejb, rs.getFloat(idx));
		else if (f.getField().getType().getName().equals("char"))
			f.getField().setChar(ejb, rs.getString(idx).charAt(0));
		else if (f.getField().getType().getName().equals("[B"))
			f.getField().set(ejb, rs.getBytes(idx));
		else if (f.getField().getType().getName().startsWith("["))
			f.getField().set(ejb, rs.getArray(idx));
		else
			f.getField().set(ejb, rs.getObject(idx));
	}
}
