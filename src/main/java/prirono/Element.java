/*
 * Holds a name fixed at construction; subclasses implement subscribing, unsubscribing and updating
 * listeners.
 */
package prirono;

abstract public class Element {
	
	abstract void unsubscribe(ElementListener listener);
	
	abstract void update(TimedNode root);
	
	abstract TimedNode subscribe(ElementListener listener);
	
	final public String name;
	
	Element(String defaultDatagramSocket) {
		name = defaultDatagramSocket;
	}
}
