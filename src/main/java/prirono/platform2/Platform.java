package prirono.platform2;

import prirono.Log;
import prirono.platform.PlatformInfo;
import prirono.util.ByteUtils;

/**
 * Static access point to the single backend chosen when the class loads.
 */
public final class Platform
{
	private static PlatformBackend current;

	/**
	 * The backend is fixed at class load; every static getter delegates to it and never sees null.
	 */
	static
	{
		current = new JavaPlatform( "java" );
	}

	/**
	 * The key text is built from a prefix, the build tag and a closing marker, always in that
	 * order.
	 */
	public static final String buildLogKey()
	{ String res = "@#$ Log obfuscation key "+"android-sdk-131001A@head.strings";
		res+=" $#@";
		return res;
	}

	/**
	 * Logs runtime, build and key lines at level 15 under the "pinit" tag.
	 */
	public static void logPlatformInfo()
	{	Log.log( "Platform:"+Platform.getPlatformName()+". Version:"+Platform.getOperatingSystem().getName()+". Processid:"+current.getProcessId()+
			". Jvm:"+PlatformInfo.getVmVersion()+". Javargs:"+PlatformInfo.getNoTimeText(), 15, "pinit" );
		String i =	"This is android-sdk (dalvik) 131001A@head (HEAD) built "+ByteUtils.formatTime(1380627636144L)+" from "+"HEAD";
		Log.log( i, 15, "pinit" );
		Log.log( buildLogKey(), 15, "pinit" );
	  Log.log( "Runtime identification, "+getOperatingSystem(), 15, "pinit" );		
	}

	public static final PlatformBackend getInstance()
	{ return current;
	}

	public static final String getPlatformName()
	{ return current.getName();
	}

	public static final OperatingSystem getOperatingSystem()
	{ return current.getOs();
	}

	public static boolean isFeatureEnabled()
	{ return current.isEnabled();
	}

}
