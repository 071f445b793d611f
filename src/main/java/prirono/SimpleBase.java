/*
 * Abstract class that declares no members, fields or methods at all.
 */
package prirono;

public abstract class SimpleBase
{
}
