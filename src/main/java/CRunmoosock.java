import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CRunExtension;

import RunLoop.CCreateObjectInfo;

import Services.CBinaryFile;
import Services.CFontInfo;
import Services.CRect;

import Sprites.CMask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;

/**
 * Extension object that owns every socket. Worker threads queue events under eventLock, and
 * handleRunObject turns them into conditions on the runtime's own thread.
 */
public class CRunmoosock extends CRunExtension
{
	/**
	 * Values of nMode. With BLOCKING, Connect and Disconnect wait for their worker thread before
	 * returning.
	 */
	public static final int NONBLOCKING = 0;
	public static final int BLOCKING = 1;
	
	// Objects
	moosockActs actions = new moosockActs(this);
    moosockCnds conditions = new moosockCnds(this);
    moosockExpr expressions = new moosockExpr(this);
    
    // Stored data
    boolean bSelect;
	int nMode;
	/**
	 * Connect's worker thread adds to this list under eventLock, so code that reads or iterates it
	 * takes the same lock.
	 */
	ArrayList sockets = new ArrayList(); // Used to store sockets
	moosockSocket currentSocket = null; // Used to select a single socket from the list
	ArrayList events = new ArrayList(); // Used to store events from other threads to be completed
	final Object eventLock = new Object(); // Mutual exclusion for creating,accessing, deleting events
	/**
	 * Incremented before each use, so the first socket created gets id 1.
	 */
	int incrementID = 0; // Increments for each socket created, to be used in identifying socket ids
	/**
	 * Set by ACT_MS_SETTIMEOUT, which clamps it to at least 0.
	 */
	int blockingTimeout = 5000; // Blocking mode timeout in ms
	int totalInputByteCount = 0; // Total number of bytes received: initialized to 0
	private final Object inputByteLock = new Object(); // Mutual exclusion for totalInputByteCount
	int totalOutputByteCount = 0; // Total number of bytes sent: initialized to 0
	private final Object outputByteLock = new Object(); // Mutual exclusion for totalOutputByteCount
	
	@Override
	public int getNumberOfConditions()
	{
		// Returns the number of conditions
		
		return 5;
	}

	@Override
	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		// Strings in the binary file are not unicode
		file.setUnicode(false);
		
		// Skip the first 4 bytes, then read the select flag
		file.skipBytes(4);
		// Any nonzero value turns selection on, so each event selects the socket that raised it
		// before its condition fires.
		bSelect =  file.readInt() != 0;
		
		nMode = file.readInt(); // read the mode (nonblocking or blocking)
		return true; // successfully initialized
	}

	@Override
	public void destroyRunObject(boolean bFast)
	{
		// disconnect all sockets and return
		// The list is copied under eventLock, and Disconnect runs outside it: in blocking mode
		// Disconnect waits for a thread that takes eventLock.
		Object socketList[];
		synchronized(eventLock) {
			socketList = sockets.toArray();
		}
		for (int i=0;i<socketList.length;i++) {
			((moosockSocket) socketList[i]).Disconnect();
		}
	}

	@Override
	public int handleRunObject()
	{
		// generate events

		moosockSocketEvent eventList[]; // temporary variable to iterate through
		// Copy and clear under the lock, then generate outside it, so worker threads can keep
		// queuing while conditions run.
		synchronized(eventLock) { // synchronize access to the master event list
			// fill temporary event list with events
			eventList = new moosockSocketEvent[events.size()];
			for(int i=0;i<eventList.length;i++) {
				eventList[i] = (moosockSocketEvent) events.get(i);
			}
			// clear the master event list
			events.clear();
		}

		for(int i=0;i<eventList.length;i++) { // iterate through all events in the event list
			if(bSelect) 
				currentSocket = eventList[i].socket; // set (the only) accessible socket to the one that caused the event
			ho.generateEvent(eventList[i].conditionCode, ho.getEventParam()); // generate the event
			// Setting called releases the worker thread spinning on this event. Without it the
			// listener or accept loop never moves on.
			eventList[i].called = true; // flag this event as generated
		}

		return 0;
	}

	@Override
	public void displayRunObject(Graphics2D gr)
	{		
	}

	@Override
	public void pauseRunObject()
	{
	}

	@Override
	public void continueRunObject()
	{
	}

	@Override
	public boolean saveRunObject(DataOutputStream dos)
	{
		return true;
	}

	@Override
	public boolean loadRunObject(DataInputStream dis)
	{
		return true;
	}

	@Override
	public void saveBackground(BufferedImage surface)
	{
	}

	@Override
	public void restoreBackground(Graphics2D gr)
	{
	}

	@Override
	public void killBackground()
	{
	}

	@Override
	public CFontInfo getRunObjectFont()
	{
		return null;
	}

	@Override
	public void setRunObjectFont(CFontInfo fi, CRect rc)
	{
	}

	@Override
	public int getRunObjectTextColor()
	{
		return 0;
	}

	@Override
	public void setRunObjectTextColor(int rgb)
	{
	}

	@Override
	public CMask getRunObjectCollisionMask(int flags)
	{
		return null;
	}

	@Override
	public BufferedImage getRunObjectSurface()
	{
		return null;
	}

	@Override
	public void getZoneInfos()
	{
	}

    public boolean condition(int num, CCndExtension cnd)
    {
        return conditions.get(num, cnd);
    }

    public void action(int num, CActExtension act)
    {
        actions.action(num, act);
    }

    public CValue expression(int num)
    {
        return expressions.get(num);
    }

	/**
	 * Called from transfer threads, so the addition is done under its own lock.
	 */
	public void incrementInputByteCount(int amount) { // Atomic addition to the total number of input bytes
		synchronized(inputByteLock) {
			totalInputByteCount += amount;
		}
	}
	
	public void incrementOutputByteCount(int amount) { // Atomic addition to the total number of output bytes
		synchronized(outputByteLock) {
			totalOutputByteCount += amount;
		}
	}
	
}
