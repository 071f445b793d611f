package prirono.client;

import prirono.collections.util.MapCollection;

/**
 * Creates new sessions for a server
 */
public interface SessionFactory
{
  /**
   * User data key for server sessions, maps to the open node.
   */
  Object nodeKey = 6;
  
  /**
   * Return the session. Can return null if a session of this type is not handled.
   */
  XmlSession createSession(String type, MapCollection userData);
}
