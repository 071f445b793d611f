/*
 * Tree node for RedBlackMap holding a colour flag, parent and child links, and one key-value pair;
 * new nodes start red because black defaults to false. unlink clears all three links and returns
 * the node, so a caller such as RedBlackMap.remove can read its value in one chain.
 */
package prirono.collections.util;

public final class RedBlackNode
{
    boolean black = false;
    RedBlackNode parent;
    RedBlackNode left;
    RedBlackNode right;
    Object key;
    Object value;
    
    @Override
    public String toString()
    { return (black ? "B " : "R ")+key+"="+value; }
    
    public RedBlackNode(RedBlackNode parent, Object key, Object value)
    { this.parent=parent; this.key=key; this.value=value; }
    
    public RedBlackNode unlink()
    {
        parent = null; left = null; right = null;
        return this;
    }
}
