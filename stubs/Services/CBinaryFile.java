// Stand-in for the runtime that loads the extension object; the runtime is not here.
package Services;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The object's stored data, read from a byte array. Numbers are 32 bits, little-endian.
 */
public class CBinaryFile
{
	private final ByteBuffer data;

	public CBinaryFile(byte data[])
	{
		this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	public void setUnicode(boolean unicode)
	{
		// No string is read here, so the flag changes nothing
	}

	public void skipBytes(int n)
	{
		data.position(data.position() + n);
	}

	public int readInt()
	{
		return data.getInt();
	}
}
