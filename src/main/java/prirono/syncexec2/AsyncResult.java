package prirono.syncexec2;

/**
 * The result of an operation that finishes later.
 */
public interface AsyncResult
{
  /**
   * The value the operation produced, or null while there is none.
   */
  Object getValue();
}
