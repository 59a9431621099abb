import Expressions.CValue;

import java.util.Calendar;

/**
 * Ids without a case, including 6 to 8, return 0.
 */
public class moosockExpr
{
	final static int EXP_MS_GETPORT				= 0;  // Get port number
	final static int EXP_MS_GETLOCALIP			= 1;  // Get local IP address
	final static int EXP_MS_GETREMOTEIP			= 2;  // Get remote IP address
	final static int EXP_MS_RECVTEXT			= 3;  // Receive message from host
	final static int EXP_MS_RECVTEXTLINE		= 4;  // Receive message line from host
	final static int EXP_MS_RUNTIME				= 5;  // Get seconds since connection
	final static int EXP_MS_TOTALPACKETCOUNT	= 6;  // Get total number of packets
	final static int EXP_MS_TOTALINPACKETCOUNT	= 7;  // Get total number of packets received
	final static int EXP_MS_TOTALOUTPACKETCOUNT	= 8;  // Get total number of packets sent
	final static int EXP_MS_TOTALBYTECOUNT		= 9;  // Get total number of bytes
	final static int EXP_MS_TOTALINBYTECOUNT	= 10;  // Get total number of bytes received
	final static int EXP_MS_TOTALOUTBYTECOUNT	= 11;  // Get total number of bytes sent
	final static int EXP_MS_COUNTSOCKETS		= 39;  // Count sockets
	final static int EXP_MS_GETPROPERTY			= 40;  // Get socket property
	
	CRunmoosock thisObject;
	
	public moosockExpr(CRunmoosock e)
	{
		thisObject = e;
	}
	
	public CValue get(int num)
	{
        switch(num)
        { 
			case EXP_MS_GETPORT:
				return eMS_GetPort();
			case EXP_MS_GETLOCALIP:
				return eMS_GetLocalIP();
			case EXP_MS_GETREMOTEIP:
				return eMS_GetRemoteIP();
			case EXP_MS_RECVTEXT:
				// The length for RecvText is read from the expression's parameter.
				return eMS_RecvText(thisObject.ho.getExpParam().getInt());
			case EXP_MS_RECVTEXTLINE:
				return eMS_RecvTextLine();
			case EXP_MS_RUNTIME:
				return eMS_Runtime();
			case EXP_MS_TOTALBYTECOUNT:
				return eMS_TotalByteCount();
			case EXP_MS_TOTALINBYTECOUNT:
				return eMS_TotalInByteCount();
			case EXP_MS_TOTALOUTBYTECOUNT:
				return eMS_TotalOutByteCount();
			case EXP_MS_COUNTSOCKETS:
				return eMS_CountSockets();
			case EXP_MS_GETPROPERTY:
				return eMS_GetProperty(thisObject.ho.getExpParam().getString());
		}
		return new CValue(0);
	}

	private CValue eMS_GetPort() {
		if(thisObject.currentSocket != null)
			return new CValue(thisObject.currentSocket.port);
		return new CValue(0);
	}

	private CValue eMS_GetLocalIP() {
		if(thisObject.currentSocket != null) {
			try {
				String str = thisObject.currentSocket.socket.getLocalSocketAddress().toString();
				if(str.indexOf("/") >= 0)
					str = str.substring(str.indexOf("/")+1);
				if(str.lastIndexOf(":") >= 0) // the port follows the last colon; an IPv6 address loses its brackets
					str = str.substring(0, str.lastIndexOf(":")).replace("[", "").replace("]", "");
				return new CValue(str);
			} catch (Exception e) {
			}
		}
		return new CValue("");
	}

	private CValue eMS_GetRemoteIP() {
		if(thisObject.currentSocket != null) {
			try {
				String str = thisObject.currentSocket.socket.getRemoteSocketAddress().toString();
				if(str.indexOf("/") >= 0)
					str = str.substring(str.indexOf("/")+1);
				if(str.lastIndexOf(":") >= 0) // the port follows the last colon; an IPv6 address loses its brackets
					str = str.substring(0, str.lastIndexOf(":")).replace("[", "").replace("]", "");
				return new CValue(str);
			} catch (Exception e) {
			}
		}
		return new CValue("");
	}

	private CValue eMS_RecvText(int length) {
		if(thisObject.currentSocket != null)
			return new CValue(thisObject.currentSocket.receiveText(length));
		return new CValue("");
	}

	private CValue eMS_RecvTextLine() {
		if(thisObject.currentSocket != null) {
			return new CValue(thisObject.currentSocket.receiveTextLine());
		}
		return new CValue("");
	}

	private CValue eMS_Runtime() {
		if(thisObject.currentSocket != null) {
			Calendar now = Calendar.getInstance();
			// Counted from the creation of the socket object, not from the connect. Seconds round
			// down, so 2500 ms gives 2.
			long millis = now.getTimeInMillis() - thisObject.currentSocket.startTime.getTimeInMillis();
			return new CValue((int)(millis/1000));
		}
		return new CValue(0); // No socket selected
	}

	private CValue eMS_TotalByteCount() { // Returns the total number of bytes that have been transfered in/out
		// Both counters are added as int.
		return new CValue(thisObject.totalInputByteCount + thisObject.totalOutputByteCount);
	}

	private CValue eMS_TotalInByteCount() { // Returns the total number of bytes that have been received
		return new CValue(thisObject.totalInputByteCount);
	}

	private CValue eMS_TotalOutByteCount() { // Returns the total number of bytes that have been sent
		return new CValue(thisObject.totalOutputByteCount);
	}

	private CValue eMS_CountSockets() {
		// The size is read under eventLock because worker threads add to the list.
		synchronized(thisObject.eventLock) { // Get int value of how many sockets are currently in the list
			return new CValue(thisObject.sockets.size());
		}
	}

	private CValue eMS_GetProperty(String key) {
		if (thisObject.currentSocket != null)
			return new CValue(thisObject.currentSocket.getProperty(key));
		return new CValue("");
	}
}
