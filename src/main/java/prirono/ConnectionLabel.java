/*
 * Builds display labels for connection descriptors, naming each from its connection-method bits
 * plus an optional suffix. createNames keeps the labels of one array distinct by appending the
 * index in parentheses to every name that clashes.
 */
package prirono;

import prirono.collections.util.HashMap;
import prirono.util.CharArrayBuilder;

public final class ConnectionLabel {
  final int index;
  final ComponentMapper mapper;
  final String name;

  /**
   * Bits are tested in the fixed order 2, 4, 1 and joined with no separator, so mask 6 with suffix
   * x gives "tcphttp.x". Mask 0 with no suffix gives an empty name.
   */
  private ConnectionLabel(int index,ComponentMapper mapper) {
    this.index=index;
    this.mapper=mapper;
    final CharArrayBuilder builder=new CharArrayBuilder();
    int mask=mapper.getConnectionMethod();
    if((mask & 2) != 0) {
      builder.append("tcp");
    }
    if((mask & 4) != 0) {
      builder.append("http");
    }
    if((mask & 1) != 0) {
      builder.append("udp");
    }
    final String suffix=(String)mapper.getProperty(NodeMatcher.NAME_SUFFIX);
    if(suffix != null) {
      builder.appendChar2('.').append(suffix);
    }
    name=builder.toString();
  }

  public ConnectionLabel(ComponentMapper newParams,ConnectionLabel label) {
    index=label.index;
    mapper=newParams;
    name=label.name;
  }

  private ConnectionLabel(ComponentMapper mapper) {
    index=0;
    this.mapper=mapper;
    name="c";
  }

  private ConnectionLabel(ConnectionLabel other) {
    index=other.index;
    mapper=other.mapper;
    name=other.name + "(" + index + ")";
  }

  public String toString() {
    return name;
  }

  static ConnectionLabel[] createNames(ComponentMapper[] descr) {
    final ConnectionLabel[] labels=new ConnectionLabel[descr.length];
    // A lone descriptor is always named "c", whatever its mask. An empty array comes back as an
    // empty array.
    if(labels.length == 1) {
      labels[0]=new ConnectionLabel(descr[0]);
    }else {
      final HashMap byName=new HashMap();
      for(int i=0;i < labels.length;i++) {
        ConnectionLabel label=new ConnectionLabel(i,descr[i]);
        final String name=label.name;
        // The first clash rewrites the earlier label and leaves a null entry for the name, so
        // later clashes only rename themselves: udp, tcp, udp, udp become udp(0), tcp, udp(2),
        // udp(3).
        if(byName.containsKey(name)) {
          ConnectionLabel earlier=(ConnectionLabel)byName.get(name);
          if(earlier != null) {
            labels[earlier.index]=new ConnectionLabel(earlier);
            byName.put(name,null);
          }
          label=new ConnectionLabel(label);
        }else {
          byName.put(name,label);
        }
        labels[i]=label;
      }
    }
    return labels;
  }
}
