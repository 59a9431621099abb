// Stand-in for the runtime that loads the extension object; the runtime is not here.
package Expressions;

/**
 * A value that an expression gives or takes: a number or a text, each read as the other when asked.
 */
public class CValue
{
	private int number;
	private String text;

	public CValue(int number)
	{
		this.number = number;
	}

	public CValue(String text)
	{
		this.text = text;
	}

	public int getInt()
	{
		return text == null ? number : Integer.parseInt(text.trim());
	}

	public String getString()
	{
		return text == null ? Integer.toString(number) : text;
	}
}
