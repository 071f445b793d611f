package prirono;

/**
 * A service that schedules the timed work of a socket system.
 */
public interface TimerService {
}
