/**
 * An event queued by a worker thread, which handleRunObject generates on the runtime's thread.
 * The worker thread spins on called while the runtime's thread sets it, so it is volatile.
 */
public class moosockSocketEvent
{
	int conditionCode; // Condition to generate
	moosockSocket socket; // Socket that raised the event
	/**
	 * A worker spins until this is true, so an event left unset holds that thread.
	 */
	volatile boolean called = false; // Set once the event has been generated

	public moosockSocketEvent(int conditionCode, moosockSocket socket)
	{
		this.conditionCode = conditionCode;
		this.socket = socket;
	}
}
