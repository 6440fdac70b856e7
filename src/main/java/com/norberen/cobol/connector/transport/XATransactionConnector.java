package com.norberen.cobol.connector.transport;

import com.norberen.cobol.CobolException;

/** this is an extension to the existing set of transactions, as exposed through 
 * the local transactions transport.  Specifically, it exposes local xa transaction management functionality.
 * 
 */


public interface XATransactionConnector 
{

	/** Commits the distributed XA transaction on the remote side.
	 * 
	 * @throws CobolException if an error is encountered in the connection; or otherwise
	 */
	public void	xa_commit() throws CobolException;
	/** demarcates the end of a distributed transaction on the remote side.
	 * 
	 * @throws CobolException if an error is encountered in the connection; or otherwise
	 */
	public void	xa_end() throws CobolException;
	/** Forgets a distributed transaction on the remote side.  
	 * 
	 * @throws CobolException if an error is encountered in the connection; or otherwise.
	 */
	public void	xa_forget() throws CobolException;
	/** Prepares the distributed XA transaction on the remote side.
	 * 
	 * @throws CobolException if an error is encountered in the connection; or otherwise
	 */
	public void	xa_prepare() throws CobolException;
	/** Recovers an XA transaction on the remote side
	 * 
	 * @throws CobolException if an error is encountered in the connection; or otherwise
	 */
	public void	xa_recover() throws CobolException;
	/** rollsback a distributed XA transaction on the remote side
	 * 
	 * @throws CobolException if an error is encountered in the connection; or otherwise
	 */
	public void	xa_rollback() throws CobolException;
	/** starts the distributed XA transaction on the remote side
	 * 
	 * @throws CobolException if an error is encountered in the connection; or otherwise
	 */
	public void	xa_start() throws CobolException;


}
