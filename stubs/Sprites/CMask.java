// Stand-in for the runtime that loads the extension object; the runtime is not here.
package Sprites;

public class CMask
{
}
