/*
 * An error result that is built locally or parsed from a "problem" XML element, and that can be
 * written back as one. It holds item codes with optional arguments, one-word message codes, an
 * optional debug text, an errno (0 when unset) and an HTTP status (-1 when unset). A parsed
 * instance keeps its source element and is re-emitted as a copy of it. Setting items or debug text
 * clears that element, and toXmlNode then rebuilds the XML from the fields. The from methods
 * resolve instances from finished components or tasks.
 */
package prirono.client;

import prirono.Log;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.IIterator;
import prirono.syncexec2.CodedReason;
import prirono.syncexec2.CompletionResult;
import prirono.syncexec2.Reasons;
import prirono.syncexec2.ShutdownTarget;
import prirono.syncexec2.Task;
import prirono.util.ArrayUtil;
import prirono.util.AttributeParser;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.StringUtil;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;
import prirono.util.xml.XmlUtil;

public final class Problem implements CompletionResult,CodedReason
{
  final CircularArrayList items;
  final CircularArrayList msgs;   // List of Strings with one word codes (no comma)
  String debugMessage;
  public final int errno;  // zero if not set
  public final int httpStatus;
  
  
  private XmlNodeBase attached;  // if non-null, written inside an "attached" child of the problem node
  /**
   * Cleared by invalidateCache when items, the debug text or the debug cause change.
   */
  XmlNodeBase sourceNode;  // If non-null, a source node that we used to parse this from -- should also be used as format if it is not modified
   
  /**
   * Unwraps the component's result and returns it as is if it is a Problem. Otherwise fallback
   * chooses between a generic taskFailure wrapping the raw result and null.
   */
  public static Problem fromComponent(ShutdownTarget st, boolean fallback)
  {
    Object reason = Reasons.unwrapReason(st.getResult());
    if (reason instanceof Problem)
      return (Problem) reason;
    if (fallback)
      return ProblemFactory.taskFailure(st.getResult(), null);
    return null;
  }

  public static Problem fromTask(Task task, boolean fallback)
  {
    Object reason = Reasons.unwrapReason(task.getReason());
    if (reason instanceof Problem)
      return (Problem) reason;
    if (fallback)
      return ProblemFactory.taskFailure(task.getReason(),task.getContext().getName());
    return null;
  }

  public static Problem fromComponentDefault(ShutdownTarget st)
  {
    return fromComponent(st, false);
  }

  /**
   * The element must be named "problem"; errno defaults to 0 and http to -1 when those attributes
   * are absent. Messages come from the comma-separated msgs attribute, so "A,B" becomes two
   * messages. An "attached" child contributes its single child node.
   */
  public static Problem parse(XmlNodeBase xml) throws ContextException
  {
    xml.checkName("problem");
    String debug = xml.resolveEntityOrDefault("debug", null);
    int errno = AttributeParser.getIntAttribute(xml, "errno", 0);
    int httpStatus = AttributeParser.getIntAttribute(xml, "http", -1);    
    
    CircularArrayList items = new CircularArrayList();
    for(IIterator i = xml.getChildrenNamed("pitem").circularIterator();i.hasNext();)
      items.add(ProblemItem.parse((XmlNodeBase) i.next()));
    
    CircularArrayList msgs = new CircularArrayList();
    String text = xml.resolveEntityOrDefault("msgs", null);
    if (text != null)
      msgs.addAllLast(StringUtil.split(text, ',', false));

    // The element itself is kept as sourceNode, so an unchanged problem is forwarded exactly as it
    // was received.
    Problem p = new Problem(errno, items, msgs,debug,xml,httpStatus);

    XmlNodeBase attached = xml.optionalChild("attached", null);
    if (attached != null)
      p.attached = attached.getOnlyChild();
    return p;
  }
  
  public static Problem fromXml(XmlNode xml, boolean mandatory)
  {
    // With no problem child, the result is a retryable problem when mandatory is true and null
    // otherwise. A child that fails to parse becomes a protocol error carrying the exception text.
    XmlNode pr = xml.findChildNode("problem", null);
    if (pr == null)
      if (mandatory)
        return ProblemFactory.retryable();
      else
        return null;
    try
    {
      return parse(pr);
    }
    catch (ContextException e)
    {
      return ProblemFactory.protocolError(e + "");
    }
  }
  
  public static void writeTo(XmlNode node,Problem problem)
  {
    // The shared DEFAULT instance is compared by identity and never written, so a close for
    // DEFAULT carries no problem child; SessionImpl maps a missing child back to DEFAULT.
    if ((problem!=null) && (problem!=ProblemFactory.DEFAULT))
      node.addChild(problem.toXmlNode());
  }
  
  private Problem(int errno, CircularArrayList items, CircularArrayList msgs, String debug,XmlNodeBase sourceNode,int httpStatus)
  {
    this.items = items;
    this.errno = errno;
    this.msgs = msgs;
    this.debugMessage = debug;
    this.sourceNode = sourceNode;
    this.httpStatus=httpStatus;
  }
      
  private void invalidateCache()
  {
    if (sourceNode!=null)
    {
      Log.log("Parsed problem modified", 5, "problem");
      sourceNode=null;
    }
  }
    
  /**
   * Starting point for the factory builders: empty items and messages, no debug text, and an http
   * status of -1 so getHttpStatus derives one.
   */
  Problem(int errno)
  {
    items = new CircularArrayList();
    msgs = new CircularArrayList();
    this.errno = errno;
    httpStatus = -1;
  }

  Problem addItem(String code)
  {
    items.addFirst(new ProblemItem(code,null));
    invalidateCache();
    return this;
  }

  Problem addItemWithArgs(String c1, String[] args)
  {
    items.addFirst(new ProblemItem(c1, args));
    invalidateCache();
    return this;
  }

  Problem addItemWithArg(String code, String arg)
  {
    items.addFirst(new ProblemItem(code, new String[] { arg }));
    invalidateCache();
    return this;
  }
  
  Problem addMessage(String msg)
  {
    msgs.add(msg);
    return this;
  }

  Problem setDebugMessage(String msg)
  {
    // A second debug message overwrites the first, and the old text survives only in the level-10
    // log line.
    if (debugMessage!=null)
      Log.log("Debug message "+debugMessage+" replaced with "+msg, 10, "problem");
    debugMessage = msg;
    invalidateCache();
    return this;
  }

  Problem setDebugCause(Throwable t)
  {
    if (debugMessage != null)
      Log.log("Debug message " + debugMessage + " replaced with " + t, 10, "problem");
    // Only the throwable's string form is kept, not the throwable itself.
    debugMessage = t + "";
    invalidateCache();
    return this;
  }
  
  /**
   * Example: debug "boom", two items, errno 302 and one message give "boom: ", then the item list,
   * "(302)" and the message list; errno 0 adds nothing.
   */
  public String toString()
  {
    CharArrayBuilder sb = new CharArrayBuilder();
     
    if (debugMessage!=null)
      sb.appendText(debugMessage+": ");
    sb.appendText(StringUtil.collectionToString(items));
    if (errno != 0)
      sb.appendText("(" + errno + ")");
    sb.appendText(StringUtil.collectionToString(msgs));
    return sb+"";
  }

  /**
   * Linear scan that returns the first item whose problemId equals c, or null.
   */
  public ProblemItem findItem(String c)
  {
    for(IIterator i=items.circularIterator();i.hasNext();)
    {
      ProblemItem it = (ProblemItem) i.next();
      if (it.problemId.equals(c))
        return it;
    }    
    return null;
  }
  
  public boolean hasNoItems()
  {
    return items.isEmpty();
  }
  
  public boolean hasItem(String c)
  {
    return findItem(c)!=null;
  }

  public String[] getMessages()
  {
    return ArrayUtil.toStringArray(msgs);
  }

  Problem logSelf()
  {
    log(15);
    return this;
  }

  Problem log(int level)
  {
    Log.log("Constructed problem " + this, level, "problem");    
    return this;
  }
  
  Problem log(Object tag,int level)
  {
    Log.log(tag,"Constructed problem " + this, level, "problem");
    return this;
  }
  
  /**
   * Inverse of the split in parse: messages "A" and "B" give "A,B", so a message that contains a
   * comma would read back as two.
   */
  private String joinMessages()
  {
    CharArrayBuilder b = new CharArrayBuilder();
    for(int i=0;i<msgs.size();i++)
    {
      if (i != 0)
        b.appendText(",");
      b.appendRaw((String) msgs.get(i));
    }
    return b.toString();
  }
  
  private XmlNode toXmlNode()
  {
    XmlNode node;;
    // An unmodified parsed problem is deep-copied from its source instead of being rebuilt.
    if (sourceNode!=null)
      node=XmlNode.copyTree(sourceNode,true);
    else
      {
    node = new XmlNode("problem");
    if (debugMessage!=null)
      node.setAttribute("debug", debugMessage);
    if (errno!=0)
      node.setAttribute("errno", errno+"");
    // The http attribute is always written through getHttpStatus, so a rebuilt element has a
    // concrete status even when the field is -1.
    node.setAttribute("http", getHttpStatus() + "");
    
    if (!msgs.isEmpty())
      node.setAttribute("msgs",joinMessages());
      
    node.addAllChildren(XmlUtil.toNodeList(items));
    if (attached!=null)
      node.addChild(new XmlNode("attached").addChild(attached));
      }
    return node;
  }

  public int getStatusCode()
  {
    return 40029;
  }

  public Object getResultValue()
  {
    return this;
  }

  /**
   * -1 means unset, and the status then comes from ProblemFactory.httpStatusFor: 403 when an
   * "admin" item is present, otherwise 503.
   */
  public int getHttpStatus()
  {
    if (httpStatus!=-1)
      return httpStatus;
    return ProblemFactory.httpStatusFor(this);
  }
}
