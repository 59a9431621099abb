/*
 * Wraps a client connection, an accepted connection or a listening port, with run doing the slow
 * network work on another thread: it connects a client, closes a connected socket, or loops
 * accepting on a server socket. Outcomes reach the runtime as events added to the shared list
 * under eventLock for handleRunObject to raise. A connection taken by the accept loop waits in
 * possibleNewConnection until Accept wraps it in a new socket with its own listener and
 * transferer.
 */
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Calendar;

public class moosockSocket implements Runnable {
	/**
	 * Parallel lists indexed together; slots 0 to 4 hold id, role, owner, ownerid and accepted in
	 * that order, because Listen and run overwrite them by index.
	 */
	ArrayList propertyKeys = new ArrayList();
	ArrayList propertyValues = new ArrayList();
	Socket socket = null;
	ServerSocket serverSocket = null;
	/**
	 * Latest connection taken by the accept loop and not yet wrapped by Accept; a newer one closes
	 * and replaces it.
	 */
	Socket possibleNewConnection = null;
	int id;
	String host = "";
	int port;
	CRunmoosock thisObject;
	/**
	 * Held by run for its whole body, so a connect, a close and the accept loop on one object
	 * never overlap.
	 */
	final Object myLock = new Object();
	Thread listeningThread;
	moosockListener messageListener = null;
	moosockTransfer transferer = null;
	Calendar startTime = Calendar.getInstance();
	
	public moosockSocket(int ID, CRunmoosock e) {
		id = ID;
		thisObject = e;
		propertyKeys.add("id");
		propertyValues.add("");
		propertyKeys.add("role");
		propertyValues.add("");
		propertyKeys.add("owner");
		propertyValues.add("");
		propertyKeys.add("ownerid");
		propertyValues.add("");
		propertyKeys.add("accepted");
		propertyValues.add("");
	}
	
	/**
	 * Accept passes the listener's id as both id and owner, so with listener id 3 and the counter
	 * now at 7, the id and ownerid properties read "3" and accepted reads "7".
	 */
	private moosockSocket(Socket socket, int id, int accepted, int owner, CRunmoosock e) {
		this.socket = socket;
		this.id = id;
		thisObject = e;
		propertyKeys.add("id");
		propertyValues.add(Integer.toString(owner));
		propertyKeys.add("role");
		propertyValues.add("server");
		propertyKeys.add("owner");
		propertyValues.add("socket");
		propertyKeys.add("ownerid");
		propertyValues.add(Integer.toString(id));
		propertyKeys.add("accepted");
		propertyValues.add(Integer.toString(accepted));
	}
	
	/**
	 * Binding happens on the caller's thread, so a failed bind leaves serverSocket null and the
	 * object out of the socket list.
	 */
	public void Listen(int localport) {
		try {
			serverSocket = new ServerSocket(localport);
			listeningThread = new Thread(this);
			listeningThread.start();
			propertyValues.set(0, Integer.toString(id));
			propertyValues.set(1, "server");
			propertyValues.set(2, "user");
			propertyValues.set(3, "0");
			synchronized(thisObject.eventLock) {
				thisObject.sockets.add(this);
			}
		} catch (Exception e) {
			serverSocket = null;
		}
	}
	
	public void Accept() {
		// Only acts after an accept event has stored a connection; clearing the field stops the
		// accept loop's replacement step from closing the wrapped connection.
		if(possibleNewConnection != null) {
			thisObject.incrementID++; // Increment ID
			thisObject.currentSocket = new moosockSocket(possibleNewConnection, id, thisObject.incrementID, id, thisObject); // Create a new socket
			synchronized(thisObject.eventLock) {
				thisObject.sockets.add(thisObject.currentSocket);
			}
			thisObject.currentSocket.messageListener = new moosockListener(thisObject, thisObject.currentSocket);
			thisObject.currentSocket.messageListener.Start();
			thisObject.currentSocket.transferer = new moosockTransfer(thisObject, thisObject.currentSocket);
			possibleNewConnection = null;
		}
	}
	
	/**
	 * The connect runs through run on a new thread; in blocking mode the caller waits for it, so
	 * the outcome is known on return.
	 */
	public void Connect(String targetHost, int targetPort) {
		host = targetHost;
		port = targetPort;
		Thread t = new Thread(this);
		t.start();
		if(thisObject.nMode == CRunmoosock.BLOCKING) {
			try {
				t.join();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * A client is closed through run on a new thread, awaited in blocking mode; a server socket is
	 * closed directly, which makes the loop's accept throw and its while test end.
	 */
	public void Disconnect() {
		if(serverSocket == null) {
			Thread t = new Thread(this);
			t.start();
			if(thisObject.nMode == CRunmoosock.BLOCKING) {
				try {
					t.join();
				} catch (Exception e) {
				}
			}
		} else {
			try {
				if(serverSocket.isClosed() != true)
					serverSocket.close();
			} catch (Exception e) {
			}
			if(possibleNewConnection != null) {
				try {
					possibleNewConnection.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public void run() {
		synchronized(myLock) {
			if(serverSocket == null) {
				if(socket == null) {
					try {
						socket = new Socket(host, port);
						propertyValues.set(0, Integer.toString(id));
						propertyValues.set(1, "client");
						propertyValues.set(2, "user");
						propertyValues.set(3, "0");
						transferer = new moosockTransfer(thisObject, this);
						messageListener = new moosockListener(thisObject, this);
						messageListener.Start();
						synchronized(thisObject.eventLock) {
							thisObject.events.add(new moosockSocketEvent(moosockCnds.CND_MS_ONCONNECT, this)); // socket connected, so generate CND_MS_ONCONNECT event
							thisObject.sockets.add(this); // Now, add the socket to the list of sockets to be used by action methods
						}
					} catch (Exception e) {
						// An unconnected socket keeps isConnected false, so the send and receive
						// methods do nothing, and no connect event or list entry is made.
						socket = new Socket(); // Uncconnected socket for maintenance of state
					}
				} else {
					try {
						// Stopping the listener joins its thread first, so it cannot queue a
						// receive event after the disconnect event.
						if(socket.isClosed() != true) {
							if(messageListener != null)
								messageListener.Stop();
							socket.close();
							synchronized(thisObject.eventLock) {
								thisObject.events.add(new moosockSocketEvent(moosockCnds.CND_MS_ONDISCONNECT, this)); // socket disconnected (voluntarily), so generate CND_MS_ONDISCONNECT event
							}
						}
					} catch (Exception e) {
					}
				}
			} else {
				while(serverSocket.isClosed() != true) {
					try {
						Thread.yield();
						// Each connection queues one accepted event, then the loop waits until it
						// is raised, so an Accept action in that event finds this connection;
						// exceptions are swallowed and the while test decides whether to go on.
						Socket con = serverSocket.accept();
						if(possibleNewConnection != null) {
							try {
								possibleNewConnection.close();
							} catch (Exception e) {
							}
						}
						possibleNewConnection = con;
						moosockSocketEvent e = new moosockSocketEvent(moosockCnds.CND_MS_ONACCEPTED, this);
						synchronized(thisObject.eventLock) {
							thisObject.events.add(e);
						}
						// Waits until the event has been generated, so the user can Accept during
						// that event, or until the listener is closed.
						while(e.called != true && serverSocket.isClosed() != true)
							Thread.yield();
					} catch (Exception e) {	
					}
				}
			}
		}
	}
	
	/**
	 * False until the connect thread has created a socket, and after it is closed.
	 */
	public boolean isConnected() {
		if(socket != null)
			return socket.isConnected() && socket.isClosed() != true;
		return false;
	}

	public void setProperty(String key, String value) {
		boolean overlap = false;
		// A key matching a fixed slot is ignored; any other key is appended, and since getProperty
		// returns the first match, a repeated custom key keeps its first value.
		for(int i=0;i<5;i++) {
			if(((String)propertyKeys.get(i)).equals(key))
				overlap = true;
		}
		if(overlap == false) {
			propertyKeys.add(key);
			propertyValues.add(value);
		}
	}

	public String getProperty(String key)
	{
		// Linear search over the keys; an unknown key gives an empty string.
		for(int i=0;i<propertyKeys.size();i++) {
			if(((String)propertyKeys.get(i)).equals(key))
				return ((String)propertyValues.get(i));
		}
		return "";
	}
	
	public void sendFile(String file) {
		// Nothing is sent unless connected; the loop waits for this socket's current transfer to
		// finish before starting another.
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			transferer.sendFile(file);
		}
	}

	public void sendText(String msg) {
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			transferer.sendText(msg);
		}
	}

	public void sendTextLine(String msg) {
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			transferer.sendTextLine(msg);
		}
	}

	public String receiveText(int strLength) {
		// Returns an empty string when not connected, after waiting out any transfer in progress.
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			return transferer.receiveText(strLength);
		}
		return "";
	}

	public String receiveTextLine() {
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			return transferer.receiveTextLine();
		}
		return "";
	}

	public void receiveFileAppend(String file, int fileSize) {
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			transferer.receiveFileAppend(file, fileSize);
		}
	}

	public void receiveFileCreate(String file, int fileSize) {
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			transferer.receiveFileCreate(file, fileSize);
		}
	}

	public void sendBinaryLine(String file) {
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			transferer.sendBinaryLine(file);
		}
	}

	public void receiveBinaryLine(String file) {
		// Same guard and wait as the other transfers; the file is written only while connected.
		if(isConnected() == true) {
			while(transferer.transfering() == true)
				;
			transferer.receiveBinaryLine(file);
		}
	}
}
