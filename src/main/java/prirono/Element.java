package prirono;

abstract public class Element {
	
	abstract void attach(DirectoryAnswer directory);
	
	abstract void detach(TimedNode root);
	
	abstract TimedNode createEntry(DirectoryAnswer owner);
	
	final public String name;
	
	Element(String defaultDatagramSocket) {
		// The name is fixed at construction and is public.
		name = defaultDatagramSocket;
	}
}
