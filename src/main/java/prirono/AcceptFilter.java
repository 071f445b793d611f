package prirono;

/* A filter that accepts only HTTP addresses.
*/
public class AcceptFilter extends SocketFilter {
	AcceptFilter(String service, int level) {
		super(service, level, null);
	} 
	/**
	 * Only the type is checked: any HttpAddress passes, and null does not.
	 */
	public boolean accepts(ConfigNode base) {
		boolean httpAddress = base instanceof HttpAddress;
		return httpAddress;
	} 
}
