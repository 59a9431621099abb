import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Does the runtime's part for the tests: loads a CRunmoosock from its stored data and calls it on
 * the test's thread. Every condition that it generates is recorded in events.
 */
class moosockTestFrame
{
	/**
	 * Static, so frames() runs both ends of a connection and closeAll reaches every object.
	 */
	static ArrayList<moosockTestFrame> running = new ArrayList<>();
	CRunmoosock thisObject = new CRunmoosock();
	ArrayList<Integer> events = new ArrayList<>();

	moosockTestFrame(int select, int mode)
	{
		thisObject.rh = new CRun();
		thisObject.ho = new CExtension(thisObject);
		ByteBuffer data = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(0).putInt(select).putInt(mode);
		thisObject.createRunObject(new CBinaryFile(data.array()), new CCreateObjectInfo(), 0);
		// Added first, so the recorder for conditions 0 to 3 runs before any handler a test adds,
		// since events run in the order they are added.
		for(int code = 0; code < 4; code++) {
			int c = code;
			on(c, () -> events.add(c));
		}
		running.add(this);
	}

	void on(int code, Runnable line)
	{
		thisObject.ho.addEvent(code, line);
	}

	void act(int num, Object... params)
	{
		String text[] = new String[params.length];
		for(int i = 0; i < params.length; i++)
			text[i] = String.valueOf(params[i]);
		thisObject.action(num, new CActExtension(text));
	}

	String exp(int num, Object... params)
	{
		// Cleared so that parameters left over from an earlier expression are not handed out.
		thisObject.ho.expParams.clear();
		for(Object p : params)
			thisObject.ho.expParams.add(new CValue(String.valueOf(p)));
		return thisObject.expression(num).getString();
	}

	boolean cnd(int num)
	{
		return thisObject.condition(num, new CCndExtension());
	}

	int count(int code)
	{
		return Collections.frequency(events, code);
	}

	/**
	 * Runs frames of every object about every 5 ms until the check holds or ms have passed, and
	 * tells whether it held.
	 */
	static boolean frames(int ms, BooleanSupplier until) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		while(!until.getAsBoolean() && System.currentTimeMillis() < end) {
			for(moosockTestFrame o : running)
				o.thisObject.handleRunObject();
			Thread.sleep(5);
		}
		// Checks once more, so a check that became true during the last sleep still counts.
		return until.getAsBoolean();
	}

	/**
	 * Destroys every object. NONBLOCKING first, so that no Disconnect waits for a hung thread.
	 */
	static void closeAll()
	{
		for(moosockTestFrame o : running) {
			o.act(moosockActs.ACT_MS_SETMODENONBLOCK);
			o.thisObject.destroyRunObject(false);
		}
		// Cleared so the next test starts with no objects.
		running.clear();
	}
}
