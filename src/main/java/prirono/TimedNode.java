package prirono;

import prirono.util.xml.XmlNode;

/**
 * A directory answer with its times: it should be refreshed from minTime on and is expired from
 * maxTime on. The node may be null.
 */
public final class TimedNode {

    final XmlNode node;
    final long minTime;
    final long maxTime;

    TimedNode(XmlNode node, long minTime, long maxTime) {
        this.node = node;
        this.minTime = minTime;
        this.maxTime = maxTime;
    }

    @Override
    public String toString() {
        return "TimedNode(" + (node == null ? "no XML" : "XML") + ", refresh " + minTime + ", expires " + maxTime + ")";
    }
}
