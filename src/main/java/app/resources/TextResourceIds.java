/*
 * Holds three int identifiers that are assigned once in a static block, so none of them is a
 * compile-time constant.
 */
package app.resources;

public final class TextResourceIds
{
	public static final int titleTextRes;

	public static final int subtitleTextRes;

	public static final int hintTextRes;

	static
	{
		titleTextRes = 2131820845;
		
		subtitleTextRes = 2131820898;
		
		hintTextRes = 2131820910;
	}
}
