package prirono.syncexec2;

/**
 * A failure an operation is ended with: a final status code and the text that explains it.
 */
public final class Failure implements CompletionResult
{
  private final int code;
  private final String text;

  public Failure( int code, String text )
  {
    this.code = code;
    this.text = text;
  }

  public int getStatusCode()
  {
    return code;
  }

  public Object getResultValue()
  {
    return text;
  }

  @Override
  public String toString()
  {
    return text + " (" + StatusCodes.describe( code ) + ")";
  }
}
