/*
 * Broadcasts log lines, each ending in CR+LF, to every connected Bluetooth serial client, using
 * the service name as both greeting and port name.
 */
package connectivity.bt;

public class BtLog {
	protected BtServer btserver = null;
	public BtLog(String serviceName){
		btserver = new BtServer(serviceName, serviceName, null);
		// With Bluetooth off the server never starts, so isOpen stays false and log sends nothing.
		if (btserver.isPowered())
			btserver.start();
	}
	
	public boolean isOpen(){
		return btserver.isOperational();
	}
	
	public void log(String line){
		btserver.write(line, true);
	}
	
	public void close(){
        btserver.stopServer();	
    }
}
