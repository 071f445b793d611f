/*
 * Caches the latest XML node for one named element and fans its updates out to registered
 * listeners. The element schedules itself on the owner's component. While it has listeners, it
 * asks the owner to retry the query once current.minTime passes. Once it has none and
 * current.maxTime passes, it removes itself from the owner's queryCache. Listeners get null
 * instead of a node whose maxTime has passed.
 */
package prirono;

import prirono.util.BaseCodec;
import prirono.util.CharArrayBuilder;
import prirono.util.TimeFormat;
import prirono.util.xml.XmlNode;
import prirono.collections.util.CircularArrayList;

public final class CachedElement extends Element implements Runnable {
  private final CircularArrayList listeners = new CircularArrayList();
  private final String key;
  private final DirServerQuery owner;
  private TimedNode current;
  
  CachedElement(DirServerQuery dirServer, String name) {
    super(name);
    this.owner = dirServer;
    this.key = BaseCodec.encodeSafeString(name); 
    // minTime and maxTime start at -1, so the first subscriber gets null and the element is due at
    // once.
    this.current = new TimedNode(null, -1L, -1L);
  }
  
  String getKey() {
    return key;
  }
  
  XmlNode getXml() {
    return current.node;
  }
  
  boolean isDue(long now) {
    // Due only while someone listens and the refresh time has been reached.
    return !listeners.isEmpty() && current.minTime <= now;
  }
  
  @Override
  TimedNode subscribe(ElementListener listener) {
    this.listeners.addIfAbsent(listener);
    // Added to cdCache on every call, but run is scheduled only when the listener list holds
    // exactly one entry after the add.
    owner.cdCache.add(this);
    
    final long now = owner.component.now();
    if (listeners.size() == 1) {
      owner.component.schedule(current.minTime, 60000, this);
    }
    
    // Returns null when the cached node has expired or none exists yet, so the caller waits for
    // the next update.
    if (current.maxTime <= now) {
      return null;
    }
    return current;
  }
  
  @Override
  void unsubscribe(ElementListener listener) {
    listeners.removeElement(listener);
    
    if (listeners.isEmpty()) {
      owner.cdCache.remove(this);
      // With no listeners left, run is scheduled for maxTime so it can drop the element from
      // queryCache once the node expires.
      owner.component.schedule(current.maxTime, 10000, this);
    }
  }
  
  void close() {
    this.listeners.clear();
    owner.component.remove(this);
  }

  @Override
  void update(final TimedNode newNode) {
    this.current = newNode;
    
    if (!listeners.isEmpty()) {
      for (Object t : listeners.keys()) {
        ((ElementListener)t).onUpdate(name, newNode, 0);
      }
      
      // Reschedules run for the new node's refresh time.
      owner.component.schedule(newNode.minTime, 0, this);
    }
  }

  public void run() {
    final long now = owner.component.now();
    
    if (isDue(now)) {
      owner.retryQuery();
    } else if (listeners.isEmpty() && now >= current.maxTime && owner.queryCache.remove(this.name) != this) {
      Assert.verify(false, "prirono.directory.client.CachedElement.java(CachedElement.java:112)");
    }
  }
  
  void notifyListeners(int status) {
    if (listeners.isEmpty()) {
      return;
    }
    
    TimedNode node;
    // Listeners are never handed an expired node; they get null together with the status.
    if (current.maxTime > owner.component.now()) {
      node = current;
    } else {
      node = null;
    }

    for (Object t : listeners.keys()) {
      ((ElementListener)t).onUpdate(name, node, status); 
    }
  }

  @Override
  public String toString() {
    final CharArrayBuilder sb = new CharArrayBuilder();
    sb.append("dirclient element '").append(name).append("' ");
    
    if (current.node != null) {
      sb.append("has XML, ");
    }
    
    final long now = owner.component.now();
    if (now > current.maxTime) {
      TimeFormat.appendRelative(sb.append("expired "), owner.component, current.maxTime);
    } else {
      TimeFormat.appendRelative(sb.append("refresh "), owner.component, current.minTime);
    }
    
    return sb.toString();
  }
}
