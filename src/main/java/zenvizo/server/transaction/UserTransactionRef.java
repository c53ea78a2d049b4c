/*
 * Makes a user transaction bindable in JNDI by reference: the Reference names BeanUserTransaction
 * as its class and JNDIObjectFactory as the factory class used on lookup.
 */
package zenvizo.server.transaction;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

import zenvizo.server.resource.JNDIObjectFactory;

/**
 *
 * Reference object to javax.transaction.UserTransaction
 * required by JNDI.
 */
public class UserTransactionRef implements Referenceable {

	Reference reference;

	/**
	 * Creates a UserTransactionRef object
	 */
	public UserTransactionRef() {
		String className = BeanUserTransaction.class.getName();

		// The address type is the class name and its content is the fixed string
		// "UserTransaction".
		StringRefAddr addr = new StringRefAddr(className, "UserTransaction");
		reference =
			new Reference(
				className,
				addr,
				JNDIObjectFactory.class.getName(),
				null);
	}

	public Reference getReference() {
		return reference;
	}
}
