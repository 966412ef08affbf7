package connectivity.socket;

import connectivity.bt.BtLog;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import util.strutil;

/**
 * One worker thread sends queued requests strictly in order. A request stays at the head until it
 * gets HTTP 200, so a failing request is retried every RETRYDELAY ms and holds back the rest.
 */
public class HttpPoster implements Runnable {
	private String txtConnecting = "Forbinder...";
	private String txtSending = "Sender...";
	private String txtProcessingReply = "Behandler svar...";
	private String txtHaveReply = "Svar er klar";
	private HttpPostListener owner;
	private Thread workerThread;
	private boolean terminated = false;
	private Object wtExec;	
	private int bytesSent = 0, bytesReceived = 0;
	private RequestQueue requestQueue;
	private Vector queue;
	private boolean allowHttpPost;
	/**
	 * Payload characters per segment. Each 411 reply lowers it by 100, down to 200, and the lower
	 * value persists for later requests.
	 */
	private int SEGSIZE = 1500;
	private int RETRYDELAY = 5000; // ms before a failed request is sent again
	
	BtLog log = null;
	
	public HttpPoster(HttpPostListener aListener, BtLog log) {
		this.log = log;
		owner = aListener;
		allowHttpPost = false;
		System.getProperty("microedition.platform");
		allowHttpPost = true;
			
		requestQueue = new RequestQueue();
		queue = new Vector();
		wtExec = new Object();
		// The worker starts here, so requests can be queued as soon as the object exists.
		workerThread = new Thread(this);
		workerThread.start();
	}//C-tor

	private void Log(String s){ 
		if (log!=null)
			log.log(s);
	}
	
	/*
	* Queue which sends HTTP requests synchronized
	*/ 
	private class RequestQueue {
		private Vector queue;
		RequestQueue() {
			queue = new Vector();
		}
		synchronized boolean put(Request r) {
			if (queue.size()>20)
				return false;
			queue.addElement(r);
			return true;
		}
		synchronized Request get()	{
			if (!queue.isEmpty()) {
				Request req =(Request) queue.elementAt(0);
				queue.removeElementAt(0);
				return req;
			}
			return null;
		}
		synchronized boolean isEmpty(){
			return queue.isEmpty();
		}
	}//class RequestQueue
	
	//** Encapsulation of a simple GET or POST request;
	private class Request {	String url,request, method;	int id;
		Request(String method, int id, String url, String request){
			this.method = method; this.id = id;
			this.url=url; this.request=request;}
	}
	
	/**
	 * notify() wakes the worker if it waits on an empty queue; after destroy() nothing more is
	 * accepted.
	 */
	private boolean enqueue(Request req) {
		synchronized (queue) {
			if (!terminated) {
				queue.addElement(req);
				queue.notify();
				return true;
			}//if
			else return false;
		}//sync
	}//enqueue
	
	/** Sends an HTTP POST to the provided URL. For supported
	 * platform/profiles, the HTTP POST is put at the end of the internal task
	 * queue and processed as soon as all previously posted tasks are completed
	 * and reported using onHttpPostCompleted() to this object's listener. For
	 * unsupported platforms, the method acts as a shorthand for get().
	 * @param url Destinatian URL for the POST.
	 * @param request Generic HTTP request with properly URL-encoded name-value pairs.
	  */
	public boolean post(int id, String url, String request) {
		if (allowHttpPost) {
			Log("enq POST");
			return enqueue(new Request("POST", id, url, request));
		}
		else return get(id, url, request);
	}//post


	/** Sends an HTTP GET to the provided URL. The HTTP GET is put at the end
	 * of the internal task queue and processed as soon as all previously
	 * posted tasks are completed and reported using onHttpPostCompleted() to
	 * this object's listener.
	 * @param url Destination URL for the GET.
	 * @param request Generic HTTP request with properly URL-encoded name-value
	 * pairs e.g. id=105&name=Marie%20Curie.
	  */
	public boolean get(int id, String url, String request) {
		Log("enq GET");
		return enqueue(new Request("GET", id, url, request));
	}//get
	
	public int getSentLength() { return bytesSent; }
	public int getReceivedLength() { return bytesReceived; }
	public int getQueueSize(){
		synchronized (queue) {
			return queue.size();
        }//sync
	}
	
	public void run(){
		Request req = null;
		while (!terminated) {
			req = null;
			synchronized (queue) {
				// The head is only peeked here; it is removed after success, so a failed request
				// stays first.
				if (queue.size() > 0) {
					req = (Request) queue.elementAt(0);
				} else
					try {
						queue.wait();
					} catch (InterruptedException e) {
						// This should not happen
						String msg = "Unexpected exception: " + e.getMessage();
						System.err.println(msg);
						owner.onHttpPostError(-1, msg);
						return;
					}
			}//sync(queue)
			if (!terminated && req != null) {
				try {
					int rc = doSendRequest(req, 0);
					// -1 means writing the body failed; that result or a 411 reply switches a POST
					// to segmented upload.
					if  (req.method.equals("POST") && (rc == -1 || rc == HttpConnection.HTTP_LENGTH_REQUIRED))
						rc = doSendSegmentedRequest(req);
					if (rc == HttpConnection.HTTP_OK) // Remove request from queue iff success
						synchronized (queue) { queue.removeElementAt(0); }
					owner.onHttpPostCompleted(req.id, rc == HttpConnection.HTTP_OK);
				        }
				catch (java.io.IOException e) {
					Log("IOEx: "+e.getMessage());
					owner.onHttpPostError(req.id, "EX: "+e.getMessage());
					owner.onHttpPostCompleted(req.id, false);
				}
				catch (java.lang.SecurityException e) {
					Log("SecEX: "+e.getMessage());
					owner.onHttpPostError(req.id, "EX: "+e.getMessage());
					owner.onHttpPostCompleted(req.id, false);
				}
					
				// If this request is still at the head, it failed: wait RETRYDELAY (5 s), or until
				// destroy(), before resending.
				if (queue.isEmpty()) Log("HTTP queue empty");
				else if (queue.elementAt(0) == req) // Failed: wait, unless destroyed, before it is sent again
					synchronized (wtExec) {
						try { wtExec.wait(RETRYDELAY); } catch (InterruptedException e) {}
					}
			}//if (!terminated...
		}//while (!terminated)
	}//run()

	private int doSendRequest(Request req, int segNo) throws java.io.IOException {
		// Counts request characters, not bytes on the wire, and counts every attempt again.
		bytesSent += req.request.length();
		owner.onHttpPostStatus(req.id, txtConnecting);
		HttpConnection http = null;		
		String url = req.url;
		if (req.method.equals("GET") && req.request.length() > 0) {
			Log("proc.GET");
			url+="?" ;
			url+= req.request;
		}
			http = (HttpConnection)  Connector.open(url);
			DataOutputStream os = null;		
			http.setRequestMethod(req.method);
			if (req.method.equals("POST")) {
				Log("proc.POST");
				http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				http.setRequestProperty("Content-Length", String.valueOf(req.request.length()));
				os = http.openDataOutputStream();
				try { os.write(req.request.getBytes());	}
				catch (IOException ex) {
					Log("doSendRequest() IOEx:"+ex.getMessage());
					try { os.close(); http.close(); } catch (IOException e) {}
					return -1;
				}
			}//if POST
			String sProgress = new String();
			// Progress dots wrap every 10 segments: segment 13 shows three dots.
			int nP = segNo % 10;
			while(nP-- > 0) sProgress +=".";
			owner.onHttpPostStatus(req.id, txtSending+sProgress);
			Log("rb:"+http.getRequestMethod());
			int rc = http.getResponseCode();
			owner.onHttpPostStatus(req.id, txtProcessingReply);
			String reply = "";
			if (rc == HttpConnection.HTTP_OK) {
				InputStream is = http.openInputStream();
				// getLength() gives -1 when the server sends no length, which selects the
				// byte-by-byte branch below.
				int len = (int) http.getLength();
				if (len>0) {
					int bytesread = 0, actual = 0;
					// The buffer is capped at 4096 bytes, so a 10000-byte reply needs at least
					// three reads.
					byte data[] = new byte[Math.min(len, 4096)];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Stops at the announced length or at end of stream, whichever comes first.
					while (bytesread < len && actual != -1) {
						actual = is.read(data, 0, Math.min(data.length, len - bytesread));
						if (actual > 0) {
							bos.write(data, 0, actual);
							bytesread += actual;
						}
					}
					reply = new String(bos.toByteArray());
				}//len
				else {
					// Handle "no length" specified by web server //
					int buflen = 256;
					byte data[] = new byte[buflen];  int i=0;      
					int ch = -1;
					while (( ch = is.read() ) != -1)
					{
						// A full 256-byte buffer is appended to reply before the next byte is
						// stored.
						if (i==buflen){
							reply += new String(data);
							i = 0;
						}
						data[i++] = (byte)ch;
					}//while
					// Add any remainders to returned buffer //
					if (i>0) {
						reply += new String(data, 0, i);
					}//ifi			
				}//else (bytes available)				
				is.close();
			}//if HTTP_OK
			bytesReceived += reply.length();
			
			String responsemessage = http.getResponseMessage();
			Log("reply: "+String.valueOf(rc)+":"+responsemessage);
			owner.onHttpPostStatus(req.id, txtHaveReply+String.valueOf(rc)+":"+responsemessage);
			// The reply is empty for any status other than 200.
			owner.onHttpReply(req.id, reply.trim());
			
			if (os!=null) os.close();
			http.close();
			return rc;
	} //private int doSendRequest

	/**
	 * Posts the payload in SEGSIZE-character pieces to /api/segpost.php on the same host. Every
	 * piece carries KEY and SEGNO, the first also carries PATH, and the last carries LASTSEG=1.
	 */
	private int doSendSegmentedRequest(Request req) {
		String http = new String("http://");
		// Only http URLs are accepted, in any letter case; others return 400 without sending
		// anything.
		if (!req.url.toLowerCase().startsWith(http))
				return HttpConnection.HTTP_BAD_REQUEST;
		// The path starts at the first '/' after the scheme; a URL without a path returns 400.
		int iPath = req.url.indexOf('/',http.length());
		if (iPath>0) {
			String host = req.url.substring(0,iPath);
			String path = req.url.substring(iPath);
			String url2 = host+"/api/segpost.php";
			String payload = req.request;
			int len = payload.length();
			String key;
			try {
				key =  LocalDevice.getLocalDevice().getBluetoothAddress();
			} catch (BluetoothStateException e) {
				key = "00ABADCAFE00";
			}
			// Appending the current time in ms keeps keys distinct between uploads from the same
			// device.
			key += String.valueOf((new java.util.Date()).getTime());
			int segNo = 0, start = 0, end = 0;
			Log("Segmenting request of "+String.valueOf(len)+" bytes");
			Log("host:"+host); Log("path:"+path); Log("url2:"+url2);	Log("key:"+key);
			int retcode = HttpConnection.HTTP_OK; // Set to reply code in case of failure
			while (retcode==HttpConnection.HTTP_OK && start<len){
				// With len 3200 and SEGSIZE 1500 the pieces are 0-1500, 1500-3000 and 3000-3200,
				// with SEGNO 0, 1 and 2.
				end = start + SEGSIZE;
				if (end>=len) end = len;
				StringBuffer sb = new StringBuffer();
				sb.append("KEY="+strutil.urlEncode(key));
				sb.append("&SEGNO="+strutil.urlEncode(String.valueOf(segNo)));
				if (start==0) { // First post - include path
					sb.append("&PATH="+strutil.urlEncode(path));
				}
				if (end==len){ // Last post
					sb.append("&LASTSEG=1");
				}
				sb.append("&PAYLOAD="+strutil.urlEncode(payload.substring(start,end)));
				String subRequest = sb.toString();
				Log("request length: "+subRequest.length());
				Request subReq = new Request(req.method, req.id, url2, subRequest);
				try { 
					retcode = doSendRequest(subReq, segNo);
					// On 411 the same segment is sent again, smaller, without advancing start or
					// segNo.
					if (retcode==HttpConnection.HTTP_LENGTH_REQUIRED && SEGSIZE>200) {
						SEGSIZE -= 100;
						Log("Retrying with SEGSIZE="+String.valueOf(SEGSIZE));
						retcode = HttpConnection.HTTP_OK; //try again
						continue;
					}				
				}
				catch (java.io.IOException ioe) {
					owner.onHttpPostError(req.id, "EX: "+ioe.getMessage());
					// 0 marks an exception; run() treats any status other than 200 as a failure.
					retcode = 0; break; }
				// Advance to get next segment
				start += SEGSIZE;
				segNo ++;
			}//while
			Log("End of segmented request: "+String.valueOf(retcode));
			return retcode;
        }//ifHTTP://
		return HttpConnection.HTTP_BAD_REQUEST;
 	}//doSendSegmentedRequest()
	
	/**
	 * Wakes the worker both in the retry wait and in the empty-queue wait, so it can see
	 * terminated and exit.
	 */
	void destroy() {
		terminated = true;
		synchronized (wtExec) { // Kick loose blocking workerThread
			wtExec.notify();
		}//sync
		synchronized (queue) {
			queue.notify();
		}//sync
	}

	
}//class HttpPoster
