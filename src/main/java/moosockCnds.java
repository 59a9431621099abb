/*
 * Answers the runtime's condition queries. The four event conditions return true outright, because
 * handleRunObject only raises them while generating a queued event with that code; the connected
 * test reads the selected socket, and an unknown number is false.
 */
import Conditions.CCndExtension;

public class moosockCnds
{
	// Constants
	final static int CND_MS_ONCONNECT 		= 0;
	final static int CND_MS_ONDISCONNECT 	= 1;
	final static int CND_MS_ONRECEIVED		= 2;
	final static int CND_MS_ONACCEPTED		= 3;
	final static int CND_MS_ISCONNECTED		= 4;

	// Parent object reference
	CRunmoosock thisObject;
	
	public moosockCnds(CRunmoosock e)
	{
		thisObject = e;
	}
	
	public boolean get(int num, CCndExtension cnd)
	{
		switch(num)
		{
			case CND_MS_ONCONNECT:
				return(true);
			case CND_MS_ONDISCONNECT:
				return(true);
			case CND_MS_ONRECEIVED:
				return(true);
			case CND_MS_ONACCEPTED:
				return(true);
			case CND_MS_ISCONNECTED:
				return(cMS_IsConnected());
		}
		return(false);
	}

	/**
	 * False when no socket is selected.
	 */
	private boolean cMS_IsConnected() {
		if(thisObject.currentSocket != null) {
			return thisObject.currentSocket.isConnected();
		}
		return false;
	}
}
