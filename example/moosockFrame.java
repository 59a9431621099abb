import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Objects.CExtension;

import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;

import Services.CBinaryFile;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Does the runtime's part for one CRunmoosock: loads it, runs frames about every 20 ms, and runs
 * the lines read from standard input on the frame thread.
 * Arguments: the select flag and the mode, as in the object's stored data ("1 0" or "0 1").
 * Lines: "act N p0|p1|...", "exp N p0|...", "cnd N", "on C: LINE" (LINE runs each time condition C
 * is generated), "wait MS", "quit".
 */
public class moosockFrame
{
	/**
	 * Static so that run() and the event lines it stores reach the same one object.
	 */
	static CRunmoosock thisObject = new CRunmoosock();

	public static void main(String[] args) throws Exception
	{
		thisObject.rh = new CRun();
		// Prints "event C" before the stored lines run, so the output shows each condition as it
		// is raised.
		thisObject.ho = new CExtension(thisObject)
		{
			@Override
			public void generateEvent(int code, int param)
			{
				System.out.println("event " + code);
				super.generateEvent(code, param);
			}
		};
		// Stored data: 4 bytes, then the select flag and the mode
		ByteBuffer data = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
		// Fewer than two arguments, or one that is not a whole number, throws before the object
		// loads.
		data.putInt(0).putInt(Integer.parseInt(args[0])).putInt(Integer.parseInt(args[1]));
		thisObject.createRunObject(new CBinaryFile(data.array()), new CCreateObjectInfo(), 0);

		LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				for(String line = in.readLine(); line != null; line = in.readLine())
					lines.put(line.trim());
				// Closing standard input queues "quit", so the object is destroyed and the program
				// exits.
				lines.put("quit");
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();

		long waitUntil = 0;
		while(true) {
			thisObject.handleRunObject();
			// Lines run only between frames. After "wait MS" no later line runs until the time has
			// passed, while frames go on.
			while(System.currentTimeMillis() >= waitUntil && !lines.isEmpty()) {
				String line = lines.take();
				if(line.equals("quit")) {
					thisObject.destroyRunObject(false);
					System.exit(0);
				}
				if(line.startsWith("wait "))
					waitUntil = System.currentTimeMillis() + Integer.parseInt(line.substring(5).trim());
				else
					run(line);
			}
			Thread.sleep(20);
		}
	}

	static void run(String line)
	{
		if(line.startsWith("on ")) {
			int colon = line.indexOf(':');
			String event = line.substring(colon + 1).trim();
			// LINE is kept as text and parsed again each time it runs, so it can be any command,
			// even another "on".
			thisObject.ho.addEvent(Integer.parseInt(line.substring(3, colon).trim()), () -> run(event));
			return;
		}
		// A limit of 3 keeps the spaces inside the parameters.
		String words[] = line.split(" ", 3);
		if(words.length < 2)
			return;
		int num = Integer.parseInt(words[1]);
		// The -1 keeps trailing empty parameters: "a|" gives "a" and "".
		String params[] = words.length > 2 ? words[2].split("\\|", -1) : new String[0];
		if(words[0].equals("act"))
			thisObject.action(num, new CActExtension(params));
		else if(words[0].equals("exp")) {
			thisObject.ho.expParams.clear();
			for(String p : params)
				thisObject.ho.expParams.add(new CValue(p));
			System.out.println("exp " + num + " = " + thisObject.expression(num).getString());
		} else if(words[0].equals("cnd"))
			System.out.println("cnd " + num + " = " + thisObject.condition(num, new CCndExtension()));
	}
}
