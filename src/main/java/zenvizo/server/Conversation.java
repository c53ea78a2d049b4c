/*
 * Declares the client dialog operations: writing and reading records, timeouts, state, record
 * factories and warnings. ConversationImpl forwards each of these to an AcpExchange and sets the
 * transaction context after every read.
 */
package zenvizo.server;

import java.io.IOException;

public interface Conversation
{
    public static final int CONFIRM_REQUESTED = 2;

    public void write (Object output)
            throws IOException, ClientApplicationException;

    public Object read ()  throws IOException, ClientApplicationException;

    /**
     * In ConversationImpl, unexpected exceptions other than I/O and application errors from this
     * read are rethrown as IllegalStateException.
     */
    public Object read (Object timeout) throws IOException, ClientApplicationException;

    public void close (int reason) throws IOException;

    public void setAutoConfirm (boolean how);

    public void setReadTimeout (int timeout);

    public void setClientReadTimeout (int timeout);

    public int getState ();

    public AcpClientRecord createRecord (String type);

    public AcpClientRecord createErrorRecord ();

    public AcpClientRecord createInfoRecord (int code, String message);

    public AcpClientRecord createControlRecord (String message);

    public ExecutionWarning getWarnings ();

    public void clearWarnings ();

}
