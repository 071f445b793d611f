package prirono.platform2.android.dalvik;

/**
 * One network status of the device, as pushed to the native client in a "nwstatus" message.
 */
public final class NetworkStatus{
	public final String state;
	public final String detailedstate;
	public final String type;
	public final String subtype;

	public NetworkStatus( String state, String detailedstate, String type, String subtype ){
		this.state=state;
		this.detailedstate=detailedstate;
		this.type=type;
		this.subtype=subtype;
	}

}
