import Actions.CActExtension;

/**
 * Maps action ids onto the selected socket. Most actions do nothing when currentSocket is null.
 */
public class moosockActs {
	// Action ID's
	final static int ACT_MS_ACCEPT 				= 0; // Accept connection
	final static int ACT_MS_CONNECT				= 1; // Connect to host
	final static int ACT_MS_DISCONNECT			= 2; // Disconnect from host
	final static int ACT_MS_LISTEN				= 3; // Listen on port
	final static int ACT_MS_SENDTEXT			= 4; // Send text
	final static int ACT_MS_SENDTEXTLINE		= 5; // Send text line
	final static int ACT_MS_SENDBINARY			= 6; // Send binary
	final static int ACT_MS_SENDBINARYLINE		= 7; // Send binary line
	final static int ACT_MS_RECVBINARY			= 8; // Receive binary
	final static int ACT_MS_RECVBINARYLINE		= 9; // Receive binary line
	final static int ACT_MS_SETMODEBLOCK		= 10; // Set the mode to blocking
	final static int ACT_MS_SETMODENONBLOCK		= 11; // Set the mode to non-blocking
	final static int ACT_MS_SETTIMEOUT			= 12; // Set the timeout for blocking mode
	final static int ACT_MS_SELECTSOCKET		= 13; // Select which socket using integer
	final static int ACT_MS_APPENDBINARY		= 15; // Append, rather than create
	final static int ACT_MS_SETPROPERTY			= 16; // Set a custom property on a socket
	final static int ACT_MS_SELECTPROP			= 17; // Select a socket using it's property value
	final static int ACT_MS_DELETESOCKET2		= 18; // Delete socket
	
	CRunmoosock thisObject;

	// Constructor, to set the parent extension object
	public moosockActs(CRunmoosock e) {
		thisObject = e;
	}
	
	public void action(int num, CActExtension act) {
        switch(num)
        {
            case ACT_MS_ACCEPT:
            	aMS_Accept();
            	break;
            case ACT_MS_CONNECT:
            	aMS_Connect(act.getParamExpString(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1));
            	break;
            case ACT_MS_DISCONNECT:
            	aMS_Disconnect();
            	break;
            case ACT_MS_LISTEN:
            	aMS_Listen(act.getParamExpression(thisObject.rh, 0));
            	break;
            case ACT_MS_SENDTEXT:
            	aMS_SendText(act.getParamExpString(thisObject.rh, 0));
            	break;
            case ACT_MS_SENDTEXTLINE:
            	aMS_SendTextLine(act.getParamExpString(thisObject.rh, 0));
            	break;
            case ACT_MS_SENDBINARY:
            	aMS_SendBinary(act.getParamExpString(thisObject.rh, 0));
            	break;
            case ACT_MS_SENDBINARYLINE:
            	aMS_SendBinaryLine(act.getParamExpString(thisObject.rh, 0));
            	break;
            case ACT_MS_RECVBINARY:
            	aMS_RecvBinary(act.getParamExpString(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1));
            	break;
            case ACT_MS_RECVBINARYLINE:
            	aMS_RecvBinaryLine(act.getParamExpString(thisObject.rh, 0));
            	break;
            case ACT_MS_SETMODEBLOCK:
            	thisObject.nMode = CRunmoosock.BLOCKING;
            	break;
            case ACT_MS_SETMODENONBLOCK:
            	thisObject.nMode = CRunmoosock.NONBLOCKING;
            	break;
            case ACT_MS_SETTIMEOUT:
            	// Negative timeouts are stored as 0.
            	thisObject.blockingTimeout = Math.max(0, act.getParamExpression(thisObject.rh, 0));
            	break;
            case ACT_MS_SELECTSOCKET:
            	aMS_SelectSocket(act.getParamExpression(thisObject.rh, 0));
            	break;
            case ACT_MS_APPENDBINARY:
            	aMS_AppendBinary(act.getParamExpString(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1));
            	break;
            case ACT_MS_SETPROPERTY:
            	aMS_SetProperty(act.getParamExpString(thisObject.rh, 0), act.getParamExpString(thisObject.rh, 1));
            	break;
            case ACT_MS_SELECTPROP:
            	aMS_SelectProp(act.getParamExpString(thisObject.rh, 0), act.getParamExpString(thisObject.rh, 1));
            	break;
            case ACT_MS_DELETESOCKET2:
            	aMS_DeleteSocket2();
            	break;
        }
	}
    
	/**
	 * Has an effect only when the selected socket is a listener holding a pending connection. The
	 * accepted socket then becomes current.
	 */
	private void aMS_Accept() {
        if(thisObject.currentSocket != null) // A ServerSocket has fired and the user has selected it.
            thisObject.currentSocket.Accept(); // Accept the connection. Tell Accept to perform any necessary work
	}

	/**
	 * The new socket becomes current at once. It joins sockets only after its thread connects, and
	 * in nonblocking mode this returns before that happens.
	 */
	private void aMS_Connect(String hostname, int port) {
		thisObject.incrementID++; // Increment ID
		thisObject.currentSocket = new moosockSocket(thisObject.incrementID, thisObject); // Create a new socket
		thisObject.currentSocket.Connect(hostname, port); // Now connect the new socket
	}

	private void aMS_Disconnect() {
		if(thisObject.currentSocket != null)
			thisObject.currentSocket.Disconnect();
	}

	/**
	 * The socket is added to sockets only if its ServerSocket opens. On failure it stays current
	 * but is not listed.
	 */
	private void aMS_Listen(int port) {
		thisObject.incrementID++; // Increment ID
		thisObject.currentSocket = new moosockSocket(thisObject.incrementID, thisObject); // Create a new socket
		thisObject.currentSocket.Listen(port); // Now listen on the port with the new socket
	}

	private void aMS_SendText(String message) {
		if(thisObject.currentSocket != null) // The selected socket is valid. Send the text.
			thisObject.currentSocket.sendText(message);
	}

	private void aMS_SendTextLine(String message) {
		if(thisObject.currentSocket != null) // The selected socket is valid. Send the text.
			thisObject.currentSocket.sendTextLine(message);
	}

	private void aMS_SendBinary(String filename) {
		if(thisObject.currentSocket != null) // The selected socket is valid. Send the file.
			thisObject.currentSocket.sendFile(filename);
	}

	private void aMS_SendBinaryLine(String filename) {
		if(thisObject.currentSocket != null) // The selected socket is valid. Send the file, marking it as a line.
			thisObject.currentSocket.sendBinaryLine(filename);
	}

	private void aMS_RecvBinary(String filename, int fileSize) {
		if(thisObject.currentSocket != null) // The selected socket is valid. Receive to the file.
			thisObject.currentSocket.receiveFileCreate(filename, fileSize);
	}

	private void aMS_RecvBinaryLine(String filename) {
		if(thisObject.currentSocket != null) // The selected socket is valid. Receive to the file.
			thisObject.currentSocket.receiveBinaryLine(filename);
	}

	/**
	 * num is a zero-based index into sockets, not a socket id. Out-of-range values leave no socket
	 * selected. Indices shift after a socket is deleted.
	 */
	private void aMS_SelectSocket(int num) {
		synchronized(thisObject.eventLock) {
			thisObject.currentSocket = null;
			if(num >= 0 && num < thisObject.sockets.size()) { // The number given was valid
				if(thisObject.sockets.get(num) != null) // The socket had not been removed previously 
					thisObject.currentSocket = (moosockSocket) thisObject.sockets.get(num); // Get socket from runObject's data
			}
		}
	}

	private void aMS_AppendBinary(String filename, int fileSize) {
		if(thisObject.currentSocket != null)
			thisObject.currentSocket.receiveFileAppend(filename, fileSize);
	}

	private void aMS_SetProperty(String key, String value)
	{
		if(thisObject.currentSocket != null)
			thisObject.currentSocket.setProperty(key, value);
	}

	/**
	 * Selects the first socket whose property equals value. With no match, currentSocket keeps its
	 * previous value. getProperty gives "" for an unknown key, so a value of "" matches sockets
	 * without that key.
	 */
	private void aMS_SelectProp(String key, String value) {
		synchronized(thisObject.eventLock) {
			for(int i=0;i<thisObject.sockets.size();i++) {
				if(thisObject.sockets.get(i) != null) {
					moosockSocket q = (moosockSocket) thisObject.sockets.get(i);
					if(q.getProperty(key).equals(value)) {
						thisObject.currentSocket = q;
						// Setting i to the list size ends the loop after the first match.
						i = thisObject.sockets.size();
					}
				}
			}
		}
	}

	/**
	 * The socket is disconnected before it leaves the list. Clearing currentSocket makes later
	 * actions no-ops until another socket is selected.
	 */
	private void aMS_DeleteSocket2() {
		if(thisObject.currentSocket != null) {
			thisObject.currentSocket.Disconnect();
			synchronized(thisObject.eventLock) {
				thisObject.sockets.remove(thisObject.currentSocket);
			}
			thisObject.currentSocket = null;
		}
	}
}
