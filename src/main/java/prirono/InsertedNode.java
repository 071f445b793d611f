/*
 * Slot that links itself into a block's buffer chain, taking the block's old link, and gives that
 * block as next.
 */
package prirono;

public final class InsertedNode extends SequenceSlot {

    InsertedNode(BlockBase node) {
        owner2 = node;
        buffer = node.buffer;
        node.buffer = this;
    }

    @Override
	BlockBase createNext() {
        return owner2;
    }
    final BlockBase owner2;
}
