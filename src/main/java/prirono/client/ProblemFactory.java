/*
 * Builds the standard Problem values. Each method starts from a fresh Problem with a fixed errno,
 * then adds item codes, an optional debug text and message codes; some methods also log the
 * result. The only shared state is DEFAULT, an item-less instance with errno 307 that
 * Problem.writeTo and SessionImpl treat specially by identity.
 */
package prirono.client;

import prirono.ExtensionMarker;
import prirono.Sendable;
import prirono.syncexec2.Reasons;
import prirono.util.CharArrayBuilder;

/**
 * Factory methods for the standard problems.
 */

public final class ProblemFactory implements ExtensionMarker,Sendable
{
  /**
   * Compared by identity elsewhere, so it must stay a single instance: writeTo leaves it out, and
   * a close without a problem child resolves to it.
   */
  public static final Problem DEFAULT;

  static
  {
    DEFAULT = new Problem(307);
  }
  
  
  /**
   * Used only when a problem has no explicit http status: 403 if any item has the id "admin",
   * otherwise 503.
   */
  public static int httpStatusFor(Problem problem)
  {
    if (problem.hasItem("admin"))
      return 403;
    return 503;
      
  }

  public static Problem internalError(String message)
  {
    // Errno 301; the message argument becomes only the debug text, and the finished problem is
    // logged at level 5.
    return new Problem(301)
           .addItem("localerr")
           .addItem("interr")
           .setDebugMessage(message)
           .addMessage("StreamNotAvailable")
           .log(5);
  }
 
  public static Problem protocolError(String message)
  {
    return new Problem(302)
           .addItem("localerr")
           .addItem("protoerr")
           .setDebugMessage(message)
           .addMessage("StreamNotAvailable")
           .log(138);
  }

  /**
   * Same codes and errno as protocolError, but the debug text is the throwable's string and the
   * throwable goes to the log as its tag.
   */
  public static Problem protocolErrorCause(Throwable cause)
  {
    return new Problem(302)
           .addItem("localerr")
           .addItem("protoerr")
           .setDebugCause(cause)
           .addMessage("StreamNotAvailable")
           .log(cause,138);
  }

  /**
   * Returned by Problem.fromXml when a mandatory problem element is absent; the extra "retry" item
   * sets it apart from a plain protocol error.
   */
  public static Problem retryable()
  {
    return new Problem(305)
           .addItem("localerr")
           .addItem("protoerr")
           .addItem("retry")
           .addMessage("StreamNotAvailable")
           .log(138);
  }
  
  /**
   * The chained reasons go only into the log entry as its tag, joined by newlines and followed by
   * the task name when one is given; the returned problem has no debug text. Example: taskName
   * "io" appends "\ntop-level task is io".
   */
  public static Problem taskFailure(Object cause,Object taskName)
  {
    CharArrayBuilder cb = new CharArrayBuilder();
    Reasons.chainReasons(cb, cause, "\n");
    if (taskName != null)
      cb.appendText("\ntop-level task is ").appendText(taskName + "");
    return new Problem(306)
           .addItem("localerr")
           .addItem("interr")
           .addMessage("StreamNotAvailable")
           .log(cb,5);
  }
  
  /**
   * The type becomes the item's single argument; XmlExchange can pass a null type, which is then
   * stored as a null argument.
   */
  public static Problem unknownType(String type)
  {
    return new Problem(601).addItemWithArg("unknowntype", type).logSelf();
  }
  
  /**
   * The connect, version and service-less factories below do not log, so callers get these
   * problems unlogged.
   */
  public static Problem connectIoError(String message)
  {
    return new Problem(2400)
           .addItem("connect")
           .addItem("ioerr")
           .setDebugMessage(message)
           .addMessage("UserShouldMakePrironoReady")
           .addMessage("StreamNotAvailable");
  }
  
  public static Problem connectParseError(String message)
  {
    return new Problem(2410)
           .addItem("connect")
           .addItem("parseerr")
           .setDebugMessage(message)
           .addMessage("ConfigurationErrorSiteOwner")
           .addMessage("StreamNotAvailable");
  }
  
  public static Problem versionMismatch()
  {
    return new Problem(2401)
           .addItem("version")
           .addMessage("StreamNotAvailable");    
  }
  
  /**
   * The caller's args array is stored directly as the item's arguments, without a copy.
   */
  public static Problem playByOsa(String[] args)
  {
    return new Problem(2402)
           .addItemWithArgs("playbyosa", args);             
  }
  
  public static Problem protocolMismatch(String message)
  {
    return new Problem(2407)
           .addItem("protoerr")
           .setDebugMessage(message)
           .addMessage("StreamNotAvailable");
  }
  
  /**
   * The caller supplies the errno. Passing 0 means the element is written without an errno
   * attribute, since 0 counts as unset.
   */
  public static Problem withErrno(int err,String message)
  {
    return new Problem(err)
      .setDebugMessage(message)
      .addMessage("ConfigurationErrorSiteOwner")
      .addMessage("StreamNotAvailable");    
    
  }
  
  public static Problem protocolFailure(String message)
  {
    return new Problem(2406)
            .addItem("protoerr")
            .setDebugMessage(message)
            .addMessage("StreamNotAvailable");
  }
  
  /**
   * Has no messages and is not logged, unlike most of the failure factories.
   */
  public static Problem userStop()
  {
    return new Problem(2408)
            .addItem("userstop")
            .addItem("normal");
  }
  
  public static Problem localInternalError(String message)
  {
    return new Problem(2409)
           .addItem("localerr")
           .addItem("interr")
           .setDebugMessage(message)
           .log(5)
           .addMessage("StreamNotAvailable");
  }
  
  public static Problem serviceBindFailed()
  {
    return new Problem(2500)
           .addItem("service")
           .addItem("bind")
           .addMessage("ErrorStartingService")
           .addMessage("StreamNotAvailable")
           .logSelf();
  }
  
  public static Problem serviceConnFailed()
  {
    return new Problem(2502)
           .addItem("service")
           .addItem("conn")
           .addMessage("ErrorStartingService")
           .addMessage("StreamNotAvailable")
           .logSelf();
  }
  
  public static Problem serviceShutdown()
  {
    return new Problem(2501)
           .addItem("service")
           .addItem("shutdown")
           .addMessage("ServiceShutdown")
           .addMessage("StreamNotAvailable")
           .logSelf();
  }
  
  public static Problem unsupportedArchitecture(String arch)
  {
    return new Problem(2501)
           .addItem("service")
           .addItem("shutdown")
           .addMessage("UnsupportedArchitecture:" + arch)
           .addMessage("StreamNotAvailable")
           .logSelf();    
  }
}
