// Stand-in for the runtime that loads the extension object; the runtime is not here.
package Actions;

import RunLoop.CRun;

/**
 * The parameters of one action, as its event gives them.
 */
public class CActExtension
{
	private final String params[];

	public CActExtension(String... params)
	{
		this.params = params;
	}

	public String getParamExpString(CRun rh, int n)
	{
		return params[n];
	}

	public int getParamExpression(CRun rh, int n)
	{
		return Integer.parseInt(params[n].trim());
	}
}
