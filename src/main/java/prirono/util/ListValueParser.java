/*
 * Splits the input on separator, parses each piece with the element parser, and returns the
 * results as an Object array whose length must lie between minCount and maxCount.
 */
package prirono.util;

/**
 * A value parser that
 * reads only lists.
 * Parses each item
 */
public final class ListValueParser
	implements Parser
{
	final Parser element;

	final int minCount;
	
	final int maxCount;
	
	final char separator;
	
	public ListValueParser(Parser element, char separator, int minCount, int maxCount)
	{
		this.element=element;
		this.separator=separator;
		this.minCount=minCount;
		this.maxCount=maxCount;
	}
	
	
	public ListValueParser(Parser element, char separator)
	{
		this(element, separator, 0, Integer.MAX_VALUE);
	}


	/** {@inheritDoc} */
	public Object parse(String context)
		throws ContextException
	{
		String[] array = StringUtil.split(context, separator, false);
		
		Object[] result = new Object[array.length];
		
		for(int i=0; i < array.length; i++)
			result[i]=element.parse(array[i]);
		
		// Every piece is parsed before the count is checked, so an element parse error is thrown
		// ahead of a count error.
		if(result.length < minCount)
			throw new ContextException("Too few elements. Needs at least "+minCount);
		
		if(result.length > maxCount)
			throw new ContextException("Too many elements. Needs at most "+maxCount);
		
		return result;
	}
}
