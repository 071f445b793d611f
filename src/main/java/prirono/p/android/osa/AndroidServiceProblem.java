/*
 * Turns Android service failures into Problem objects: each static method gets a problem from
 * ProblemFactory and wraps it through SystemUtils.createProblem.
 */
package prirono.p.android.osa;

import prirono.client.ProblemFactory;
import prirono.playback.Problem;
import prirono.playback.SystemUtils;

//android specific service problems
public final class AndroidServiceProblem
{
  public static Problem bindError()
  {
    return SystemUtils.createProblem( ProblemFactory.serviceBindFailed() );
  }
  
  public static Problem connectionLost()
  {
    return SystemUtils.createProblem( ProblemFactory.serviceConnFailed() );
  }
  
  public static Problem octoClientShutdown()
  {
    return SystemUtils.createProblem( ProblemFactory.serviceShutdown() );
  }
  
  /**
   * The caller's architecture string goes straight to ProblemFactory.unsupportedArchitecture.
   */
  public static Problem unsupportedArchitecture(String architecture)
  {
    return SystemUtils.createProblem( ProblemFactory.unsupportedArchitecture(architecture) );
  }
  
}
