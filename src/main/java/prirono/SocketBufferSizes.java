/*
 * Returns the UDP buffer sizes as {send, receive}, taken from config. A missing or -1 setting
 * falls back to 65536 and 131072 in mode 1, or to 5 MiB each in any other mode.
 */
package prirono;

import prirono.util.ConfigUtil;
import prirono.util.xml.XmlNodeBase;

public final class SocketBufferSizes {
    public static int[] compute(int mode, XmlNodeBase config) {
	int i=ConfigUtil.getInt(config, "UdpSendBuffer", -1),
	o=ConfigUtil.getInt(config, "UdpRecvBuffer", -1);
	// configured sizes win; otherwise defaults depend on the mode
	if (mode==1 )
	{
	    if (i==-1) i=65536;
	    if (o==-1) o=131072;
	} else {
	    if (i==-1) i=5*1024*1024;
	    if (o==-1) o=5*1024*1024;
	}

	return (new int[] {i, o});
    }
}
