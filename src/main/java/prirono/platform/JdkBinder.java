/*
 * Picks a Platform implementation once, in the static initializer, from the java.version and
 * java.vendor system properties, and getPlatform hands out that single instance. Any failure to
 * load, instantiate or cast the chosen class becomes a RuntimeException, so class initialization
 * fails rather than leaving current unset.
 */
package prirono.platform;

import prirono.Log;

public final class JdkBinder
{
	private static final Platform current;

	static
	{
		String javaVersion = System.getProperty("java.version");
		String vendor = System.getProperty("java.vendor");
		
		try
		{
			Class<?> platformClass;
			
			if (javaVersion.startsWith("1.5"))
			{
				platformClass = Class.forName("prirono.platform.f");
			}
			else if (javaVersion.startsWith("1.6"))
			{
				platformClass = Class.forName("prirono.j.g");
			}
			else if (javaVersion.startsWith("1.7"))
			{
				platformClass = Class.forName("prirono.j.g");
			}
			else if (vendor.toLowerCase().contains("android"))
			{
				platformClass = Class.forName("prirono.platform.e");
			}
			else
			{
				Log.log(new StringBuilder(
						"Binds to java version 1.5 as this version is unknown: ").append(javaVersion).append(" ").append(
						vendor).toString(), 12, "JDKBind");
				
				platformClass = Class.forName("prirono.platform.f");
			}
			
			current = (Platform) platformClass.newInstance();
		}
		
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static final Platform getPlatform()
	{
		return current;
	}
}
