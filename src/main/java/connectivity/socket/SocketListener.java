package connectivity.socket;

/**
 * id separates connections; BtServer passes the client count at connection time.
 */
public interface SocketListener {
	
	/** Listener to receive socket related events. id is provided to separate multiple connections */
	void onSocketOpen(int id);
	void onSocketClose(int id);
	void onSocketDataRx(int id, String data);
	void onSocketDataTxDone(int id);
	void onSocketError(int id, String error);
	void onSocketProgress(int id, int nbytes, String status);
}
