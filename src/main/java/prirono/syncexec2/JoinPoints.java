package prirono.syncexec2;

/**
 * Creates join points.
 */
public final class JoinPoints
{
  private JoinPoints() {}

  /**
   * A join point that hands the target over, described by the text.
   */
  public static JoinPoint create( Object target, String description )
  {
    return new Handover( target, description );
  }

  /**
   * A successful result whose value is the target.
   */
  private static final class Handover implements JoinPoint
  {
    private final Object target;
    private final String description;

    Handover( Object target, String description )
    {
      this.target = target;
      this.description = description;
    }

    public int getStatusCode()
    {
      return 40001;
    }

    public Object getResultValue()
    {
      return target;
    }

    @Override
    public String toString()
    {
      return "Join(" + description + ": " + target + ")";
    }
  }
}
