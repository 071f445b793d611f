/*
 * One problem code with an optional list of string arguments. It converts to and from a "pitem"
 * element whose arguments are "parg" children, each holding an "arg" attribute.
 */
package prirono.client;

import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;
import prirono.util.CharArrayBuilder;
import prirono.util.ContextException;
import prirono.util.xml.NodeProvider;
import prirono.util.xml.XmlConvertible;
import prirono.util.xml.XmlNode;
import prirono.util.xml.XmlNodeBase;

/**
 * A problem id with optional arguments.
 */
public final class ProblemItem implements XmlConvertible, NodeProvider
{
  public ProblemItem(String problemId, String[] args)
  {
    this.problemId = problemId;
    this.args = args;
  }

  /**
   * Returns deflt when there are no args or i is past the end; i must not be negative.
   */
  public String getArg(int i, String deflt)
  {
    if (args!=null)
      if (i<args.length)
        return args[i];
    return deflt;
  }
  
  public XmlNode toXml()
  {
    XmlNode node = new XmlNode("pitem");
    node.setAttribute("problemid", problemId);
    // A null args array and an empty one both produce a pitem without parg children.
    if (args != null)
      for (int i = 0; i < args.length; i++)
      {
        node.addChild(new XmlNode("parg").setAttribute("arg", args[i]));
      }
    return node;
  }

  /**
   * The item's node, as a problem's node list takes it.
   */
  public XmlNode toNode()
  {
    return toXml();
  }

  public static ProblemItem parse(XmlNodeBase n) throws ContextException
  {
    n.checkName("pitem");
    Collection children = n.getChildrenNamed("parg");
    String[] args = null;
    // With no parg children, args stays null rather than becoming an empty array, so an item
    // written with an empty array reads back with null args.
    if (!children.isEmpty())
    {
      args = new String[children.size()];
      IIterator i = children.iterator();
      for (int j = 0; j < args.length; j++)
      {
        args[j] = ((XmlNodeBase) i.next()).resolveEntity("arg");
      }
    }
    return new ProblemItem(n.resolveEntity("problemid"), args);
  }

  /**
   * Renders the id followed by the braced, comma-separated args, e.g. "unknowntype{x}"; with null
   * args only the id is shown.
   */
  public String toString()
  {
    CharArrayBuilder cb = new CharArrayBuilder();
    cb.appendText(problemId);
    if (args != null)
    {
      cb.appendText("{");
      for (int i = 0; i < args.length; i++)
      {
        if (i != 0)
          cb.appendText(",");
        cb.appendText(args[i]);
      }
      cb.appendText("}");
    }
    return cb + "";
  }

  public final String problemId;
  public final String[] args;
}
