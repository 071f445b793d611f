/*
 * Places a slot after its predecessor, or after the balancer's state when it has none, as a start
 * position plus an offset kept unscaled.
 */
package prirono;

public abstract class SequenceSlot {

    BalancerConnection owner;

    int startOffset, length;
    SequenceSlot previous;
    InsertedNode buffer;

    int position, offset;
    boolean isFinal;

    abstract BlockBase createNext();

    final void linkAfter(SequenceSlot slotBefore) {
	AbstractTimeScaler sched = owner.balance;
	int minPosition, minOffset;
	if( slotBefore != null) {
	    minPosition = slotBefore.position;
	    minOffset = slotBefore.offset;
	} else {
	    minPosition = sched.offsetValue;
	    minOffset = sched.counter;
	}
	// A slot starting at or past the predecessor's scaled end begins afresh at startOffset;
	// otherwise it keeps the predecessor's position and adds its length to the offset.
	if( minPosition + sched.scaled( minOffset ) <= startOffset) {
	    position = startOffset;
	    offset = length;
	} else {
	    position = minPosition;
	    offset = minOffset + length;
	}
    }

    final int endPosition() {
	return position + owner.balance.scaled( offset );
    }
}
