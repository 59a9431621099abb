// Stand-in for the runtime that loads the extension object; the runtime is not here.
package Extensions;

import Actions.CActExtension;
import Conditions.CCndExtension;
import Expressions.CValue;
import Objects.CExtension;
import RunLoop.CCreateObjectInfo;
import RunLoop.CRun;
import Services.CBinaryFile;
import Services.CFontInfo;
import Services.CRect;
import Sprites.CMask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * What an extension object extends. The runtime creates it, sets ho and rh, loads it with
 * createRunObject, calls handleRunObject each frame, and calls its conditions, actions and
 * expressions by id.
 */
public abstract class CRunExtension
{
	public CExtension ho; // The object as the runtime holds it
	public CRun rh; // The frame that runs it

	public int getNumberOfConditions()
	{
		return 0;
	}

	public boolean createRunObject(CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		return true;
	}

	public void destroyRunObject(boolean bFast)
	{
	}

	public int handleRunObject()
	{
		return 0;
	}

	public void displayRunObject(Graphics2D gr)
	{
	}

	public void pauseRunObject()
	{
	}

	public void continueRunObject()
	{
	}

	public boolean saveRunObject(DataOutputStream dos)
	{
		return true;
	}

	public boolean loadRunObject(DataInputStream dis)
	{
		return true;
	}

	public void saveBackground(BufferedImage surface)
	{
	}

	public void restoreBackground(Graphics2D gr)
	{
	}

	public void killBackground()
	{
	}

	public CFontInfo getRunObjectFont()
	{
		return null;
	}

	public void setRunObjectFont(CFontInfo fi, CRect rc)
	{
	}

	public int getRunObjectTextColor()
	{
		return 0;
	}

	public void setRunObjectTextColor(int rgb)
	{
	}

	public CMask getRunObjectCollisionMask(int flags)
	{
		return null;
	}

	public BufferedImage getRunObjectSurface()
	{
		return null;
	}

	public void getZoneInfos()
	{
	}

	public boolean condition(int num, CCndExtension cnd)
	{
		return false;
	}

	public void action(int num, CActExtension act)
	{
	}

	public CValue expression(int num)
	{
		return new CValue(0);
	}
}
