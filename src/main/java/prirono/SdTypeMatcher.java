/*
 * Node matcher that accepts a value only when it implements Described; null fails the instanceof
 * test.
 */
package prirono;

import prirono.util.Described;

public class SdTypeMatcher extends NodeMatcher
{
    SdTypeMatcher(String n,int m){super(n,m);}
    @Override
    public boolean isValidValue(Object n){return n instanceof Described;}
}
