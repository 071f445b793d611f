package prirono.util;

/**
 * Something that has a descriptor and a name.
 */
public interface Described
{
	/**
	 * A descriptor of this piece of content.
	 */
	FileRef getDescriptor();
	
	
	/**
	 * The name of this piece of content.
	 */
	String getName();
}
