package connectivity.socket;

/**
 * Callbacks run on the HttpPoster worker thread; id is the value given to post() or get(), or -1
 * for an error not tied to a job.
 */
public interface HttpPostListener {
	
	/** Listener for asynchronous events related to the previously initiated
	 * HTTP POST job with the provided id. 
	 */
	void onHttpPostStatus(int id, String status);
	
	/** Listener for asynchronous error events related to the previously
	 * initiated HTTP POST job with the provided id.  */
	void onHttpPostError(int id, String error);
	
	/** Listener for asynchronous reply events related to the previously 
	 * initiated HTTP POST job with the provided id.  */
	void onHttpReply(int id, String reply);
	
	/** Listener to receive completion events related to the previously
	 * initiated HTTP POST job with the provided id.
	 * @param success Indicates if the job completed successfully.
	 */
	void onHttpPostCompleted(int id, boolean success);
}
