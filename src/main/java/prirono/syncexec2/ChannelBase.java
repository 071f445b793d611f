package prirono.syncexec2;

/**
 * Base of the wrappers around the channels of the platform.
 */
public abstract class ChannelBase
{
}
