package prirono.syncexec2;

/**
 * Tests on the state code of a component.
 */
public final class ComponentState
{
  private ComponentState() {}

  /**
   * True once the state is a final one.
   */
  public static boolean isShutdown( int state )
  {
    return StatusCodes.isShutdown( state );
  }
}
