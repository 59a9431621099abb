// Stand-in for the runtime that loads the extension object; the runtime is not here.
package Conditions;

public class CCndExtension
{
}
