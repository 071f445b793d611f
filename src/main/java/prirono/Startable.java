package prirono;

/**
 * Something that can be started, such as a manager run from a component task.
 */
public interface Startable extends StartableBase {
}
