package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;

/**
 * Interface used to ensure that the implemented class supports local transactions.
 */

public interface LocalTransactionConnector {
    /**
     * Called to start a local transaction on the remote bean server.
     *
     * @exception CobolException Thrown when an exception occurs during any of the interaction
     *                           between the client and remote bean.
     */
    public void begin() throws CobolException;

    /**
     * Called to commit the local transaction on the remote bean server.
     *
     * @exception CobolException Thrown when an exception occurs during any of the interaction
     *                           between the client and remote bean.
     */
    public void commit() throws CobolException;

    /**
     * Called to rollback the local transaction on the remote bean server.
     *
     * @exception CobolException Thrown when an exception occurs during any of the interaction
     *                           between the client and remote bean.
     */
    public void rollback() throws CobolException;
}
