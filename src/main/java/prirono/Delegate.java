/*
 * Connection handle that can also be asked to handle a given ResultListener.
 */
package prirono;

public interface Delegate extends ConnectionHandle
{
    public void handle(ResultListener assignTo);
}
