package connectivity.bt;

import connectivity.socket.SocketListener;

import intercom.StatusListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
   Minimalistic server class for BlueTooth communication using SPP (Serial Port Profile)
 */
public class BtServer extends Thread {

	private StatusListener listener = null;
	final UUID RFCOMM_UUID = new UUID(0x1101); // should be standard SerialPort service for Serial Port Profile
	private LocalDevice m_LclDevice = null;
	private StreamConnectionNotifier m_StrmNotf = null;
	private StreamConnection m_StrmConn = null;
	private boolean terminated = false;
	private String greeting = null;
	private String portName = "";
	private String lastError = "";
	private boolean isOperational = false;
	private Vector clients;
	private SocketListener reader = null;
	private ReaderThread readerThread;

	/**
     * Constructor
     * @param greeting This string is sent to new clients upon connection. Both CR and LF is appended.
     * If this parameter is null or empty, the greeting feature is completely disabled.
     * @param portName This optional parameter makes the server available in BT manager under this name.
     * If null, "SPP" will be used.
     * @param listener Optional - set to null if unused.
     */
	public BtServer(String greeting, String portName, StatusListener listener){
		// A null greeting stays null, and run() skips both null and empty greetings.
		this.greeting = greeting==null? null:new String(greeting);
		this.portName = portName==null ? "SPP" : new String(portName);
		this.listener = listener;
		clients = new Vector();
	} // constructor BtServer

	/**
     * Stops the server
     */
	public void stopServer() {
	    // terminated is set before the notifier is closed, so the exception this causes in
	    // acceptAndOpen() is not recorded as an error by run().
	    onStatus("stopping..");
		terminated = true;
	    try { if (m_StrmNotf!=null) {onStatus("m_StrmNotf.close()");  m_StrmNotf.close();}}
		catch (IOException e){}
        closeAllClients();
		try { if (m_StrmConn!=null) {onStatus("m_StrmConn.close()"); m_StrmConn.close(); }}
		catch (IOException e) {}
		m_StrmConn = null;
		// Waits for run() to end; skipped if the thread never reached the listening state.
		try {if (isOperational && isAlive()) { onStatus("join()"); join();}}
		catch (InterruptedException e) {};
		isOperational = false;
		onStatus("stopped");
	} // stopServer

    /**
     * Checks if the phone BT is powered
     * @return True if BT seems to be on
     */
	public boolean isPowered() {
	    // Without this property the power state cannot be queried, so power is assumed on and a
	    // start is attempted.
	    String JSR82_ver = System.getProperty("bluetooth.api.version");
	    if (JSR82_ver == null) // not supported by API
	    	return true;
	    else {// supported by API
            return LocalDevice.isPowerOn();
	    }
	}

    /**
     * Indicates if the BT service is currently running
     * @return True if the server is RUNNING, I.e. th epower is on and a sevice process has been launched successfully
     */
	public boolean isOperational() { return isOperational; }

    /**
     * Returns any error received when trying to start the server thread. This is
     * probably only useful for debugging.
     * @return Returns current error message or an empty string if no error.
     */
	public String getLastError() {return lastError; }

    /**
     * Registers a SocketListener to receive Rx data events. A reader thread is
     * launched for each new client connection. Any running reader thread is terminated.
     * @param reader Set to null to disable reading.
     */
	public void setReader(SocketListener reader){
		// Only the most recent reader thread is stopped, and only after its blocking read returns;
		// readers of earlier clients keep their old listener.
		if (readerThread!=null) {
			readerThread.terminate();
			readerThread=null;
		}
		this.reader = reader;
	}

	/**
	   Main entrypoint for the {@link Thread} mechanism.
	 */
	public void run()
	{
	    // Advertises the service under portName with no authorization, authentication or
	    // encryption.
	    String m_strUrl = "btspp://localhost:" + RFCOMM_UUID +";name=" + portName + ";authorize=false;authenticate=false;encrypt=false";
	    try {
	      m_LclDevice = LocalDevice.getLocalDevice(); //throws BluetoothStateException

	      // General discoverable mode so remote devices can find this service.
	      m_LclDevice.setDiscoverable(DiscoveryAgent.GIAC);

	      m_StrmNotf = (StreamConnectionNotifier)Connector.open(m_strUrl);

	      // The service record is adjusted before the first acceptAndOpen() call.
	      ServiceRecord rec = m_LclDevice.getRecord(m_StrmNotf);
	      DataElement elem2 = new DataElement (DataElement.DATSEQ);
	      elem2.addElement(new DataElement( DataElement.UUID, RFCOMM_UUID ));
	      rec.setAttributeValue( 0x0001, elem2 );

	      DataElement elem = new DataElement(DataElement.DATSEQ);
	      elem.addElement(new DataElement( DataElement.UUID, new UUID(0x1002) ));
	      rec.setAttributeValue( 0x0005, elem );

	      DataElement availability = new DataElement(DataElement.U_INT_1, 0xFF);
	      rec.setAttributeValue( 0x0008, availability );

	      // Set only once the notifier is open; until then write() sends nothing.
	      this.isOperational = true;
	      onStatus("listening...");
	      while (!terminated) {

			// Blocks until a client connects; stopServer() breaks out by closing the notifier,
			// which lands in the catch below with terminated set.
			m_StrmConn = m_StrmNotf.acceptAndOpen();
			OutputStream os = m_StrmConn.openOutputStream();
			
			// Connection accepted - prepare a reader thread if requested
			if (reader!=null) {
				InputStream is = m_StrmConn.openInputStream();
				// The reader id is the client count at connection time; ids can repeat once broken
				// clients have been removed from the list.
				readerThread = new ReaderThread(this, clients.size(), is, reader);
				readerThread.start();
			}
		
			// Add new client to private list of output streams
			clients.addElement(os);
			
			// Connection accepted - send greeting, if any
			if (greeting!=null && greeting.length()>0){
				// A greeting "Hi" is sent as "Hi ", the current date, then CR LF.
				String line = greeting+" "+(new Date()).toString()+"\r\n";
				try {
					os.write(line.getBytes());
					os.flush();
				} catch (IOException e) {
					// This client is gone already; the others stay
					clients.removeElement(os);
				}
			}
			onStatus(clients.size() + " clients connected"); 
		}
		// Reached only when terminated is seen between two connections.
		isOperational = false;
		closeAllClients();
		if (m_StrmConn!=null) {
			m_StrmConn.close();
		}
		m_StrmConn = null;
		clients = null;
		return;
	    } catch(Exception e) { m_StrmConn = null;
			closeAllClients();
			// Exceptions after stopServer() are expected and leave lastError unchanged.
			if (!terminated) {
				lastError = e.toString();
				isOperational = false;
				onStatus("error!");
	    }
      }
	} // run

	/**
	 * Forwards one client's input to the listener, tagged with the client's id, until end of
	 * stream, an I/O error or terminate().
	 */
	static class ReaderThread extends Thread {
		InputStream is;
		SocketListener owner;
		int id;
		boolean terminated;
		
		ReaderThread(BtServer server, int id, InputStream is, SocketListener owner){
			terminated = false;
			this.id = id;
			this.is = is;
			this.owner = owner;
		}
		void terminate() { terminated = true; }
		public void run() {
			try {
				final int N = 1024;
				byte[] buf = new byte[N];
				// Peek input stream for legacy polling mode
				
				int n = is.available();
				if (n>0) {
					n = is.read(buf,0,Math.min(n,N));
					owner.onSocketDataRx(id, new String(buf,0,n));
				}
				else {
					// Wait a little for streaming (socket event) mode
					int v = is.read();
					if (v>-1) {
						// First input data received immediately
						buf[0] = (byte) v;
						n = 1;
						owner.onSocketDataRx(id, new String(buf,0,n));
					}
					// Otherwise the loop below ends at once in case of closed socket
				}
			   
				// Monitor input stream for streaming (async) mode until the client is gone
				while (!terminated) {
					try {
						n = is.read(buf);
						if (n>-1)
							owner.onSocketDataRx(id, new String(buf,0,n));
						else
							terminate();
					} catch (IOException ioe) {
						// An I/O error is reported once, then the reader stops.
						String msg = new String("IOErxIgn:"+ioe.getMessage());
						owner.onSocketError(id, msg);
						terminate();
					}//catch
				}//while
			} catch (IOException ioe) {
				// Reader exception -- try to escape gracefully
			} finally {
            	// Reader died
				try { if (is!=null) is.close(); }
            	catch (IOException ioe) {}
			}
		}//run
	}//class ReaderThread

	/**
	 * Sends a buffer to all clients of the server. If a client is broken, it will be removed from server list.
	 * @param data Buffer to send.
	 * @param CRLF If true, the method appends CR+LF at the end of the buffer.
	 */
	public boolean write(String data, boolean CRLF){
		// Broken streams are set to null in place rather than removed, so the indices stay valid
		// during this loop.
		for (int n=0; n<clients.size(); n++) {
			OutputStream os = (OutputStream) clients.elementAt(n);
			try {
				if (isOperational && os!=null) {
					os.write(data.getBytes());
					if (CRLF) {
						os.write('\r'); os.write('\n');
					}
					os.flush();
				}
			}
			catch(IOException e) {
				clients.setElementAt(null, n);
			}//catch
		}//for
		
		// Remove disconnected clients from list
		int nDisc = 0;
		// removeElement() removes one null per call, so it loops until none is left.
		while (clients.removeElement(null))
			nDisc++;
		if (nDisc>0)
			onStatus(clients.size() + " clients connected"); 
		
		// False when the server is not listening or no client remains, so the caller can tell that
		// nothing was delivered.
		return isOperational && clients.size() > 0;
	}//write

	/* Sends a status message if the BT server was started with a StatusListener set to a non-null value.
	 * @param s Status string. */
	private void onStatus(String s){
		if (listener!=null) {
			listener.onStatus(s);	
		}
	}//onStatus

	/**
	 * Replaces the list with an empty Vector, so later writes see no clients.
	 */
	private void closeAllClients(){
		for (int n=0; n<clients.size(); n++) {
			try {
				OutputStream os = (OutputStream) clients.elementAt(n);
				if (os!=null)
					os.close();
			} catch(IOException e) {	}
		}
		clients = new Vector();
	}
}//class BtServer
