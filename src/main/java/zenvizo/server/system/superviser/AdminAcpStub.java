/*
 * Implements each Admin operation on the client side by packing its arguments into two parallel
 * arrays, one of Class objects and one of values, and handing them, with the operation's name and
 * getUrl(), to the inherited four-argument execute. Primitive arguments are boxed, and the type
 * array holds the matching primitive class such as Integer.TYPE. Operations without arguments pass
 * null for both arrays. Results come back as Object and are cast per method, and every int result
 * is read from a Long. Every method ends in the same catch: exceptions of the types it declares
 * are rethrown as they are, and anything else is wrapped in a RemoteException that keeps the
 * original as its cause.
 */
package zenvizo.server.system.superviser;

import java.io.IOException;

import javax.resource.cci.Interaction;

import zenvizo.client.AcpEJBObject;
import zenvizo.client.AcpHomeHandle;
import zenvizo.connector.AcpConnection;
import zenvizo.connector.AcpRecordFactory;

/**
 * Client stub for {@link Admin}: each call is forwarded by name, with its
 * parameter types and values, to the remote bean through execute().
 */
public class AdminAcpStub extends AcpEJBObject implements Admin{
    /**
     * Stores only the URL and home handle through the superclass; the connection, interact and
     * rfact fields are not set here, unlike in the other constructor.
     */
    public AdminAcpStub(String url, AcpHomeHandle home) {
        super(url, home);
    }

    /**
     * Also fills the inherited connection, interact and rfact fields. jndiName goes into the first
     * superclass argument, the same slot the other constructor fills with a URL.
     */
    public AdminAcpStub(String jndiName, AcpHomeHandle home,
            AcpConnection connection, Interaction interact, AcpRecordFactory rfact) {
        super(jndiName, home);
        // These assignments run after super() returns, so they replace whatever the superclass
        // constructor put in these fields.
        this.connection = connection;
        this.interact = interact;
        this.rfact = rfact;
    }

    /**
     * The array, start and len are sent as three separate arguments. The stub does not cut text
     * down to the range: the whole array reference goes into paramValue, and any slicing is left
     * to the receiver.
     */
    public void write(byte[] text, int start, int len)throws IllegalStateException, IOException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            // byte[].class names the array type itself. With Integer.TYPE at indexes 1 and 2, the
            // type array reads (byte[], int, int), matching this method's parameter list in order.
            paramType[0] = byte[].class;
            paramValue[0] = text;
            paramType[1] = Integer.TYPE;
            // An int cannot be stored in an Object array, so it is boxed into a new Integer. The
            // type slot keeps the primitive class Integer.TYPE, which is a different Class object
            // from Integer.class.
            paramValue[1] = new java.lang.Integer(start);
            paramType[2] = Integer.TYPE;
            paramValue[2] = new java.lang.Integer(len);

            // The Object returned by the inherited execute is discarded because write returns
            // nothing.
            execute(getUrl(), "write", paramType, paramValue);
        } catch (Exception e) {
            // Catching Exception also catches unchecked exceptions. Each declared type is tested
            // in this order and rethrown as the same object.
            if(e instanceof IllegalStateException) {
                throw (IllegalStateException)e;
            }
            // RemoteException extends IOException, so a RemoteException leaves through this branch
            // unchanged before the following test is reached.
            if(e instanceof IOException) {
                throw (IOException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            // Any other exception is wrapped here with an empty message and the original as cause,
            // including a NullPointerException or ClassCastException raised inside the try, so
            // callers see only the declared types. Errors are not Exceptions, so they are not
            // caught and pass through.
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Two String arguments are passed as given. A null string is placed in the value array as
     * null, and String.class still records its type.
     */
    public void start(java.lang.String properties, java.lang.String section)throws IllegalArgumentException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = String.class;
            paramValue[0] = properties;
            paramType[1] = String.class;
            paramValue[1] = section;

            // An IllegalArgumentException raised by this call is rethrown as such, so callers
            // catch it directly and not as the cause of a RemoteException.
            execute(getUrl(), "start", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Same two-String layout as start, with the log name first and the path second.
     */
    public void stop(java.lang.String logName, java.lang.String logpath)throws IllegalArgumentException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = String.class;
            paramValue[0] = logName;
            paramType[1] = String.class;
            paramValue[1] = logpath;

            execute(getUrl(), "stop", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Takes no arguments. The returned Object is cast straight to byte[]: a null result stays
     * null, and a result of any other type fails the cast and reaches the caller as a wrapped
     * RemoteException.
     */
    public byte[] read()throws IllegalStateException,java.rmi.RemoteException {
        try {
            // Both arrays are null rather than empty; this is the form used by every no-argument
            // operation in this class.
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            return (byte[])execute(getUrl(), "read", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalStateException) {
                throw (IllegalStateException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Declares IOException as well. Because RemoteException is an IOException, remote failures are
     * rethrown by the IOException branch below.
     */
    public int available()throws IllegalStateException,java.io.IOException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            // The count arrives as a Long, and intValue keeps only its low 32 bits: 4294967297L
            // gives 1, and 3000000000L gives -1294967296. A null result throws
            // NullPointerException during unboxing, and the catch wraps it.
            return ((Long)execute(getUrl(), "available", paramType, paramValue)).intValue();
        } catch (Exception e) {
            if(e instanceof IllegalStateException) {
                throw (IllegalStateException)e;
            }
            if(e instanceof java.io.IOException) {
                throw (java.io.IOException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Unlike the int-returning methods, this one keeps the full long from the Long result, so no
     * bits are lost.
     */
    public long getLastModified(java.lang.String logName, java.lang.String logpath)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = String.class;
            paramValue[0] = logName;
            paramType[1] = String.class;
            paramValue[1] = logpath;

            // The cast requires a Long. An Integer or any other type fails here and is reported as
            // a RemoteException.
            return ((Long)execute(getUrl(), "getLastModified", paramType, paramValue)).longValue();
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * This public three-String execute shares its name with the inherited transport method. The
     * call inside passes a String, a String, a Class[] and an Object[], so it binds to the
     * inherited four-argument execute and does not recurse into this method.
     */
    public void execute(java.lang.String serverName, java.lang.String process, java.lang.String msg)throws IllegalArgumentException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            paramType[0] = String.class;
            paramValue[0] = serverName;
            paramType[1] = String.class;
            paramValue[1] = process;
            paramType[2] = String.class;
            paramValue[2] = msg;

            // The operation name sent is the literal "execute", paired with three String.class
            // entries for serverName, process and msg.
            execute(getUrl(), "execute", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The flag is boxed into a new Boolean with Boolean.TYPE as its type, following the same
     * pattern used for int and long arguments.
     */
    public void setDebug(boolean setDebugMode)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[1];
            java.lang.Object[] paramValue = new java.lang.Object[1];
            paramType[0] = Boolean.TYPE;
            paramValue[0] = new Boolean(setDebugMode);

            execute(getUrl(), "setDebug", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Declares IllegalAccessException, a checked exception that is not an IOException, so it gets
     * its own branch ahead of the IOException test.
     */
    public void deleteEntry(java.lang.String name, java.lang.String subject)throws IllegalAccessException,java.io.IOException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = String.class;
            paramValue[0] = name;
            paramType[1] = String.class;
            paramValue[1] = subject;

            execute(getUrl(), "deleteEntry", paramType, paramValue);
        } catch (Exception e) {
            // IllegalAccessException is checked first. Since it shares no supertype with the
            // IOException branch, swapping these two tests would not change which branch catches a
            // given exception.
            if(e instanceof IllegalAccessException) {
                throw (IllegalAccessException)e;
            }
            if(e instanceof java.io.IOException) {
                throw (java.io.IOException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Returns nothing and declares only RemoteException. The outcome shows only as whether the
     * call completes, and any exception raised here reaches the caller as a RemoteException.
     */
    public void checkAdminPermission()throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            execute(getUrl(), "checkAdminPermission", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Same shape as checkAdminPermission; only the operation name sent differs.
     */
    public void checkSuperviserPermission()throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            execute(getUrl(), "checkSuperviserPermission", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Same shape as checkAdminPermission; only the operation name sent differs.
     */
    public void checkBusinessPermission()throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            execute(getUrl(), "checkBusinessPermission", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The result is cast to String[]. An Object[] or any array of another element type fails the
     * cast and comes back as a wrapped RemoteException, while a null result passes through as
     * null.
     */
    public java.lang.String[] getProcessAsString(java.lang.String name)throws IllegalArgumentException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[1];
            java.lang.Object[] paramValue = new java.lang.Object[1];
            paramType[0] = String.class;
            paramValue[0] = name;

            return (String[])execute(getUrl(), "getProcessAsString", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Returns the remote String result as it comes back, including null.
     */
    public java.lang.String getDestinationInfo(java.lang.String name)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[1];
            java.lang.Object[] paramValue = new java.lang.Object[1];
            paramType[0] = String.class;
            paramValue[0] = name;

            return (String)execute(getUrl(), "getDestinationInfo", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The count is read from a Long and narrowed with intValue, so values beyond Integer.MAX_VALUE
     * wrap to negative values, just as in available.
     */
    public int getMessageCount(java.lang.String name)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[1];
            java.lang.Object[] paramValue = new java.lang.Object[1];
            paramType[0] = String.class;
            paramValue[0] = name;

            return ((Long)execute(getUrl(), "getMessageCount", paramType, paramValue)).intValue();
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The two range bounds are sent as boxed ints after the name. The stub does not check that
     * begindex is at most endindex or that either bound is non-negative.
     */
    public java.lang.String[] listDestinationContent(java.lang.String name, int begindex, int endindex)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            paramType[0] = String.class;
            paramValue[0] = name;
            paramType[1] = Integer.TYPE;
            paramValue[1] = new java.lang.Integer(begindex);
            paramType[2] = Integer.TYPE;
            paramValue[2] = new java.lang.Integer(endindex);

            return (String[])execute(getUrl(), "listDestinationContent", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Both the destination name and the message id travel as Strings, in that order.
     */
    public java.lang.String[] getMessageProperties(java.lang.String name, java.lang.String msgId)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = String.class;
            paramValue[0] = name;
            paramType[1] = String.class;
            paramValue[1] = msgId;

            return (String[])execute(getUrl(), "getMessageProperties", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The parameter named url is an ordinary argument sent as the second value. It is separate
     * from getUrl(), which names the target of the call.
     */
    public java.lang.String[] getFileContent(java.lang.String category, java.lang.String url)throws IllegalAccessException,java.io.IOException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = String.class;
            paramValue[0] = category;
            paramType[1] = String.class;
            paramValue[1] = url;

            return (String[])execute(getUrl(), "getFileContent", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalAccessException) {
                throw (IllegalAccessException)e;
            }
            if(e instanceof java.io.IOException) {
                throw (java.io.IOException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The content array goes as one argument typed String[].class and is not spread into separate
     * String arguments.
     */
    public void setFileContent(java.lang.String category, java.lang.String key, java.lang.String[] content)throws IllegalAccessException,java.io.IOException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            paramType[0] = String.class;
            paramValue[0] = category;
            paramType[1] = String.class;
            paramValue[1] = key;
            paramType[2] = String[].class;
            paramValue[2] = content;

            execute(getUrl(), "setFileContent", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalAccessException) {
                throw (IllegalAccessException)e;
            }
            if(e instanceof java.io.IOException) {
                throw (java.io.IOException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The dates are passed as longs, boxed with Long.TYPE at indexes 1 and 2, and msgType comes
     * last, so the type array reads (String, long, long, String).
     */
    public int getRecoveryCount(java.lang.String applicationName, long beginDate, long endDate, java.lang.String msgType)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[4];
            java.lang.Object[] paramValue = new java.lang.Object[4];
            paramType[0] = String.class;
            paramValue[0] = applicationName;
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(beginDate);
            paramType[2] = Long.TYPE;
            paramValue[2] = new java.lang.Long(endDate);
            paramType[3] = String.class;
            paramValue[3] = msgType;

            // Narrowed from a Long with intValue, like the other counts.
            return ((Long)execute(getUrl(), "getRecoveryCount", paramType, paramValue)).intValue();
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Keeps getRecoveryCount's first four arguments in the same order and appends the two int
     * range bounds at indexes 4 and 5.
     */
    public java.lang.String[] listRecovery(java.lang.String applicationName, long beginDate, long endDate, java.lang.String msgtype, int begindex, int endindex)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[6];
            java.lang.Object[] paramValue = new java.lang.Object[6];
            paramType[0] = String.class;
            paramValue[0] = applicationName;
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(beginDate);
            paramType[2] = Long.TYPE;
            paramValue[2] = new java.lang.Long(endDate);
            paramType[3] = String.class;
            paramValue[3] = msgtype;
            paramType[4] = Integer.TYPE;
            paramValue[4] = new java.lang.Integer(begindex);
            paramType[5] = Integer.TYPE;
            paramValue[5] = new java.lang.Integer(endindex);

            return (String[])execute(getUrl(), "listRecovery", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Sends only two long bounds, each boxed as a Long and typed Long.TYPE.
     */
    public void deleteRecovery(long beginDate, long endDate)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = Long.TYPE;
            paramValue[0] = new java.lang.Long(beginDate);
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(endDate);

            execute(getUrl(), "deleteRecovery", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Same two-long layout as deleteRecovery, with only the operation name differing.
     */
    public void recover(long startDate, long endDate)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = Long.TYPE;
            paramValue[0] = new java.lang.Long(startDate);
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(endDate);

            execute(getUrl(), "recover", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Ten arguments in this method's own order: the int level sits at index 5 and startProcess at
     * index 9. listActivity puts startProcess at index 5, so entries cannot be copied between the
     * two builders without reindexing.
     */
    public int getActivityCount(boolean searchInRecoveryDb, java.lang.String serverName, long beginDate, long endDate, java.lang.String process, int level, java.lang.String logType, java.lang.String user, boolean includeTransferredOne, int startProcess)throws java.rmi.RemoteException {
        try {
            // Both arrays are sized 10, and every index from 0 to 9 is filled below. A slot left
            // unfilled would travel as a null type with a null value.
            java.lang.Class[] paramType = new java.lang.Class[10];
            java.lang.Object[] paramValue = new java.lang.Object[10];
            paramType[0] = Boolean.TYPE;
            paramValue[0] = new Boolean(searchInRecoveryDb);
            paramType[1] = String.class;
            paramValue[1] = serverName;
            paramType[2] = Long.TYPE;
            paramValue[2] = new java.lang.Long(beginDate);
            paramType[3] = Long.TYPE;
            paramValue[3] = new java.lang.Long(endDate);
            paramType[4] = String.class;
            paramValue[4] = process;

            paramType[5] = Integer.TYPE;
            paramValue[5] = new java.lang.Integer(level);

            paramType[6] = String.class;
            paramValue[6] = logType;
            paramType[7] = String.class;
            paramValue[7] = user;
            paramType[8] = Boolean.TYPE;
            paramValue[8] = new Boolean(includeTransferredOne);
            paramType[9] = Integer.TYPE;
            paramValue[9] = new java.lang.Integer(startProcess);

            // The count is narrowed from a Long; for example, 2147483648L becomes -2147483648.
            return ((Long)execute(getUrl(), "getActivityCount", paramType, paramValue)).intValue();
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Thirteen arguments. Compared with getActivityCount, it has no level, puts startProcess at 5
     * and the range bounds at 6 and 7, and adds shouldReadIncomingMsg and anxLevel at 11 and 12.
     */
    public java.lang.String[] listActivity(boolean searchInRecoveryDb, java.lang.String serverName, long begindate, long enddate, java.lang.String process, int startProcess, int begindex, int endindex, java.lang.String logType, java.lang.String user, boolean includeTransferredOne, boolean shouldReadIncomingMsg, int anxLevel)throws java.rmi.RemoteException {
        try {
            // Sized 13 to match the thirteen parameters. Each index from 0 to 12 is assigned
            // exactly once below.
            java.lang.Class[] paramType = new java.lang.Class[13];
            java.lang.Object[] paramValue = new java.lang.Object[13];
            paramType[0] = Boolean.TYPE;
            paramValue[0] = new Boolean(searchInRecoveryDb);
            paramType[1] = String.class;
            paramValue[1] = serverName;
            paramType[2] = Long.TYPE;
            paramValue[2] = new java.lang.Long(begindate);
            paramType[3] = Long.TYPE;
            paramValue[3] = new java.lang.Long(enddate);
            paramType[4] = String.class;
            paramValue[4] = process;

            paramType[5] = Integer.TYPE;
            paramValue[5] = new java.lang.Integer(startProcess);

            paramType[6] = Integer.TYPE;
            paramValue[6] = new java.lang.Integer(begindex);
            paramType[7] = Integer.TYPE;
            paramValue[7] = new java.lang.Integer(endindex);
            paramType[8] = String.class;
            paramValue[8] = logType;
            paramType[9] = String.class;
            paramValue[9] = user;
            paramType[10] = Boolean.TYPE;
            paramValue[10] = new Boolean(includeTransferredOne);
            paramType[11] = Boolean.TYPE;
            paramValue[11] = new Boolean(shouldReadIncomingMsg);
            paramType[12] = Integer.TYPE;
            paramValue[12] = new java.lang.Integer(anxLevel);

            // The result is cast to String[]; a failed cast surfaces as a RemoteException.
            return (String[])execute(getUrl(), "listActivity", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * All four arguments, including the range bounds, are boxed as longs here, unlike the int
     * bounds used by listActivity and listRecovery.
     */
    public java.lang.String[] getActivity(long processId, long taskId, long begindex, long endindex)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[4];
            java.lang.Object[] paramValue = new java.lang.Object[4];
            paramType[0] = Long.TYPE;
            paramValue[0] = new java.lang.Long(processId);
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(taskId);
            paramType[2] = Long.TYPE;
            paramValue[2] = new java.lang.Long(begindex);
            paramType[3] = Long.TYPE;
            paramValue[3] = new java.lang.Long(endindex);

            return (String[])execute(getUrl(), "getActivity", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * processId and logDate are sent as Strings, not longs, so the stub performs no numeric or
     * date conversion.
     */
    public void deleteProcess(java.lang.String processId, java.lang.String logType, java.lang.String logDate)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            paramType[0] = String.class;
            paramValue[0] = processId;
            paramType[1] = String.class;
            paramValue[1] = logType;
            paramType[2] = String.class;
            paramValue[2] = logDate;

            execute(getUrl(), "deleteProcess", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * A String user name is followed by two longs, so the type array reads (String, long, long).
     */
    public java.lang.String[] getExecutionData(java.lang.String username, long processId, long beginIndex)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            paramType[0] = String.class;
            paramValue[0] = username;
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(processId);
            paramType[2] = Long.TYPE;
            paramValue[2] = new java.lang.Long(beginIndex);

            return (String[])execute(getUrl(), "getExecutionData", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Uses the same first three arguments as getExecutionData, in the same order, and appends the
     * value array as a fourth argument typed String[].
     */
    public void setExecutionData(java.lang.String username, long processId, long beginIndex, java.lang.String[] value)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[4];
            java.lang.Object[] paramValue = new java.lang.Object[4];
            paramType[0] = String.class;
            paramValue[0] = username;
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(processId);
            paramType[2] = Long.TYPE;
            paramValue[2] = new java.lang.Long(beginIndex);
            paramType[3] = String[].class;
            paramValue[3] = value;

            execute(getUrl(), "setExecutionData", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Two long identifiers, processId first and activityId second, the same leading pair that both
     * text-attachment methods use.
     */
    public java.lang.String[] getAttachmentList(long processId, long activityId)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[2];
            java.lang.Object[] paramValue = new java.lang.Object[2];
            paramType[0] = Long.TYPE;
            paramValue[0] = new java.lang.Long(processId);
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(activityId);

            return (String[])execute(getUrl(), "getAttachmentList", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * type is an int boxed with Integer.TYPE at index 2, ahead of the data array at index 3.
     * getTextAttachmentData takes the same first three arguments.
     */
    public void setTextAttachmentData(long processId, long activityId, int type, java.lang.String[] data)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[4];
            java.lang.Object[] paramValue = new java.lang.Object[4];
            paramType[0] = Long.TYPE;
            paramValue[0] = new java.lang.Long(processId);
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(activityId);
            paramType[2] = Integer.TYPE;
            paramValue[2] = new java.lang.Integer(type);
            paramType[3] = String[].class;
            paramValue[3] = data;

            execute(getUrl(), "setTextAttachmentData", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Takes the same first three arguments as setTextAttachmentData, without the data array, and
     * casts the result to String[].
     */
    public java.lang.String[] getTextAttachmentData(long processId, long activityId, int type)throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            paramType[0] = Long.TYPE;
            paramValue[0] = new java.lang.Long(processId);
            paramType[1] = Long.TYPE;
            paramValue[1] = new java.lang.Long(activityId);
            paramType[2] = Integer.TYPE;
            paramValue[2] = new java.lang.Integer(type);

            return (String[])execute(getUrl(), "getTextAttachmentData", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Declares five exception types, tested in the order IllegalAccessException,
     * IllegalStateException, IllegalArgumentException, IOException, then RemoteException. A
     * RemoteException is rethrown by the IOException branch because it is a subclass of
     * IOException.
     */
    public int startTransfert(java.lang.String filename, int offset, java.lang.String mode)throws IllegalAccessException,IllegalStateException,IllegalArgumentException,java.io.IOException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[3];
            java.lang.Object[] paramValue = new java.lang.Object[3];
            paramType[0] = String.class;
            paramValue[0] = filename;
            paramType[1] = Integer.TYPE;
            paramValue[1] = new java.lang.Integer(offset);
            paramType[2] = String.class;
            paramValue[2] = mode;

            // The result is narrowed from a Long like the other int results.
            return ((Long)execute(getUrl(), "startTransfert", paramType, paramValue)).intValue();
        } catch (Exception e) {
            if(e instanceof IllegalAccessException) {
                throw (IllegalAccessException)e;
            }
            if(e instanceof IllegalStateException) {
                throw (IllegalStateException)e;
            }
            if(e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e;
            }
            if(e instanceof java.io.IOException) {
                throw (java.io.IOException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The only method that returns the execute result as a raw Object with no cast. No
     * ClassCastException can arise here, and the caller decides what type to expect.
     */
    public java.lang.Object commitTransfert()throws java.io.IOException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            return execute(getUrl(), "commitTransfert", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.io.IOException) {
                throw (java.io.IOException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * The date is sent as an unparsed String. An IllegalArgumentException coming out of execute is
     * rethrown unchanged.
     */
    public void startPurgeHistory(java.lang.String dateToPurgeStr)throws IllegalArgumentException,java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = new java.lang.Class[1];
            java.lang.Object[] paramValue = new java.lang.Object[1];
            paramType[0] = String.class;
            paramValue[0] = dateToPurgeStr;

            execute(getUrl(), "startPurgeHistory", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof IllegalArgumentException) {
                throw (IllegalArgumentException)e;
            }
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * No arguments are sent; the result is cast to String, and null passes through.
     */
    public java.lang.String purgeHistory()throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            return (String)execute(getUrl(), "purgeHistory", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Same no-argument, String-result shape as purgeHistory; only the operation name differs.
     */
    public java.lang.String getCurrentPurgeHistory()throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            return (String)execute(getUrl(), "getCurrentPurgeHistory", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * Same no-argument, String-result shape as purgeHistory; only the operation name differs.
     */
    public java.lang.String getCurrentPurgeStatus()throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            return (String)execute(getUrl(), "getCurrentPurgeStatus", paramType, paramValue);
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }

    /**
     * No arguments are sent, and the int result is taken from a Long with intValue, keeping its
     * low 32 bits.
     */
    public int endPurgeHistory()throws java.rmi.RemoteException {
        try {
            java.lang.Class[] paramType = null;
            java.lang.Object[] paramValue = null;

            return ((Long)execute(getUrl(), "endPurgeHistory", paramType, paramValue)).intValue();
        } catch (Exception e) {
            if(e instanceof java.rmi.RemoteException) {
                throw (java.rmi.RemoteException)e;
            }
            throw new java.rmi.RemoteException("", e);
        }
    }
}
