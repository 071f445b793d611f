package prirono;

public final class InsertedNode extends LinkNode {

    /**
     * Links itself in front of the node's current buffer; the node's buffer then points here.
     */
    InsertedNode(LinkHead node) {
        owner2 = node;
        buffer = node.buffer;
        node.buffer = this;
    }

    @Override
	LinkHead createNext() {
        return owner2;
    }
    final LinkHead owner2;
}
