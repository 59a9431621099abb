// Stand-in for the runtime that loads the extension object; the runtime is not here.
package Objects;

import Conditions.CCndExtension;
import Expressions.CValue;
import Extensions.CRunExtension;

import java.util.ArrayDeque;
import java.util.ArrayList;

/**
 * The object as the runtime holds it, with the frame's events. generateEvent runs on the calling
 * thread each event of the generated condition whose condition the object answers true.
 */
public class CExtension
{
	private final CRunExtension ext;
	private final ArrayList<Integer> eventCodes = new ArrayList<>(); // Condition of each event of the frame
	private final ArrayList<Runnable> eventLines = new ArrayList<>(); // What each event runs
	private int eventParam = 0;
	/**
	 * Parameters of the expression being evaluated, handed out in order by getExpParam.
	 */
	public final ArrayDeque<CValue> expParams = new ArrayDeque<>();

	public CExtension(CRunExtension ext)
	{
		this.ext = ext;
	}

	public void addEvent(int code, Runnable line)
	{
		eventCodes.add(code);
		eventLines.add(line);
	}

	public CValue getExpParam()
	{
		return expParams.poll();
	}

	public int getEventParam()
	{
		return eventParam;
	}

	public void generateEvent(int code, int param)
	{
		int previous = eventParam;
		eventParam = param;
		for(int i = 0; i < eventCodes.size(); i++) {
			if(eventCodes.get(i) == code && ext.condition(code, new CCndExtension()))
				eventLines.get(i).run();
		}
		eventParam = previous;
	}
}
