import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Does the byte work of one socket. Text is one byte a character. In NONBLOCKING mode a send runs
 * on a thread of its own and a receive takes only what has already arrived; in BLOCKING mode both
 * finish before returning, and a receive waits for its bytes with blockingTimeout ms as the socket's
 * read timeout.
 */
public class moosockTransfer
{
	static final byte CRLF[] = {'\r', '\n'};
	CRunmoosock thisObject;
	moosockSocket socket;
	volatile boolean busy = false; // True while a send is under way

	public moosockTransfer(CRunmoosock e, moosockSocket q)
	{
		thisObject = e;
		socket = q;
	}

	public boolean transfering()
	{
		return busy;
	}

	public void sendText(String msg)
	{
		// Each character becomes one byte; a character above 255 becomes '?'.
		send(msg.getBytes(StandardCharsets.ISO_8859_1), false);
	}

	public void sendTextLine(String msg)
	{
		send(msg.getBytes(StandardCharsets.ISO_8859_1), true);
	}

	public void sendFile(String file)
	{
		send(readFile(file), false);
	}

	public void sendBinaryLine(String file)
	{
		send(readFile(file), true);
	}

	public String receiveText(int strLength)
	{
		return new String(receive(strLength, false), StandardCharsets.ISO_8859_1);
	}

	public String receiveTextLine()
	{
		// With no length limit, a line ends at LF, at end of stream, at a timeout, or in
		// NONBLOCKING mode when nothing more has arrived.
		return new String(receive(Integer.MAX_VALUE, true), StandardCharsets.ISO_8859_1);
	}

	public void receiveFileCreate(String file, int fileSize)
	{
		writeFile(file, receive(fileSize, false), false);
	}

	public void receiveFileAppend(String file, int fileSize)
	{
		writeFile(file, receive(fileSize, false), true);
	}

	public void receiveBinaryLine(String file)
	{
		writeFile(file, receive(Integer.MAX_VALUE, true), false);
	}

	private byte[] readFile(String file)
	{
		try {
			return Files.readAllBytes(Paths.get(file));
		} catch (Exception e) {
			return null; // A file that can't be read sends nothing
		}
	}

	private void writeFile(String file, byte data[], boolean append)
	{
		// Errors are swallowed, so a failed write gives no sign to the caller.
		try (FileOutputStream out = new FileOutputStream(file, append)) {
			out.write(data);
		} catch (Exception e) {
		}
	}

	/**
	 * Writes data, followed by CR LF for a line. busy is set before the send thread starts and
	 * cleared after its last byte is written.
	 */
	private void send(final byte data[], final boolean line)
	{
		if(data == null)
			return;
		// Set on this thread, so transfering() is already true when send returns, even before the
		// send thread runs.
		busy = true;
		Runnable r = () -> {
			try {
				OutputStream out = socket.socket.getOutputStream();
				out.write(data);
				if(line)
					out.write(CRLF);
				out.flush();
				// Counted only after a write that did not throw: "hello" as a line counts 7.
				thisObject.incrementOutputByteCount(data.length + (line ? CRLF.length : 0));
			} catch (Exception e) {
			}
			// Cleared after a failed write too, since the catch falls through.
			busy = false;
		};
		// In BLOCKING mode this runs on the caller, so busy is false again on return.
		if(thisObject.nMode == CRunmoosock.NONBLOCKING)
			new Thread(r).start();
		else
			r.run();
	}

	/**
	 * Reads up to n bytes, or for a line up to the next LF, which is dropped with a CR before it.
	 */
	private byte[] receive(int n, boolean line)
	{
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		byte buffer[] = new byte[line ? 1 : 8192]; // A line is read a byte at a time, so no byte after its LF is taken
		try {
			InputStream in = socket.socket.getInputStream();
			// A timeout of 0 would make a read wait without limit.
			socket.socket.setSoTimeout(thisObject.blockingTimeout);
			// An n of 0 or less reads nothing and returns an empty array.
			while(got.size() < n) {
				int max = Math.min(buffer.length, n - got.size());
				if(thisObject.nMode == CRunmoosock.NONBLOCKING)
					max = Math.min(max, in.available());
				if(max <= 0)
					break;
				int count = in.read(buffer, 0, max);
				if(count < 0)
					break;
				thisObject.incrementInputByteCount(count);
				// The LF is counted as input but not kept.
				if(line && buffer[0] == '\n')
					break;
				got.write(buffer, 0, count);
			}
		} catch (Exception e) {
			// The read timed out: what came is taken
		}
		byte data[] = got.toByteArray();
		// "hi\r\n" gives "hi". A CR anywhere else is kept, as in "one\rline".
		if(line && data.length > 0 && data[data.length - 1] == '\r')
			data = Arrays.copyOf(data, data.length - 1);
		// Lets the listener raise "On received" again for a message of the same length
		socket.messageListener.ResetAvailable();
		return data;
	}
}
