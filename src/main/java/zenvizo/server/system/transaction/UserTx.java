/*
 * Remote EJB object type that joins the transaction factory and proxy contracts.
 */
package zenvizo.server.system.transaction;

import javax.ejb.EJBObject;

import zenvizo.transaction.TransactionFactory;
import zenvizo.transaction.TxProxy;

public interface UserTx extends EJBObject, TransactionFactory, TxProxy{
}
