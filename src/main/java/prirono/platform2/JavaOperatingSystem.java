package prirono.platform2;

import prirono.util.OctoBuffer;

public final class JavaOperatingSystem
extends OperatingSystem
{
	/**
	 * Fixed id written first by PlatformWriter.
	 */
	public int getId()
	{ return 6;
	}

	public String getName()
	{ return "";
	}

	public String toString()
	{ return "OS name: Java";
	}

	/**
	 * Writes only a length prefix with no body, so the state block is empty.
	 */
	public void writeState( OctoBuffer target )
	{ target.writeLengthPrefix( target.takeEndPosition() );
	}
}
