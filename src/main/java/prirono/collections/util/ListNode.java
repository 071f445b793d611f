/*
 * Holds one element together with the ring links that CircularList sets and rewires.
 */
package prirono.collections.util;

/**
 * Node of a CircularList.
 */
public final class ListNode
{
    Object value;
    ListNode next;
    ListNode previous;

    public ListNode(Object value)
    {
        this.value = value;
    }
}
