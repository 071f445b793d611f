/*
 * Runnable whose run does nothing; it also carries an xmlElement field.
 */
package prirono;

import prirono.util.xml.XmlNodeBase;

public class EmptyTask extends SimpleBase implements Runnable
{
	XmlNodeBase xmlElement;
	
	public final void run()
	{
	}
}
