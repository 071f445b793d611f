/*
 * Holds elements in numbered levels, each a CircularArrayList, plus a total count kept in step
 * with push and pop. pop and getFirstKey serve the lowest-indexed non-empty level first, so a
 * lower level acts as higher priority.
 */
package prirono.util;

import prirono.Assert;
import prirono.OctoRuntimeException;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Collection;
import prirono.collections.util.IIterator;

public final class LevelArray implements Collection {

    private final CircularArrayList levels[];
    private int count;

    public LevelArray(int levels){
        // A negative level count is clamped to zero levels, so every push then fails the level
        // check.
        this.levels = new CircularArrayList[Math.max(0,levels)];
        for (int i = 0; i<this.levels.length;i++)
            this.levels[i] = new CircularArrayList(0);
    }

    public boolean isEmpty() {
        if (count==0)
            return true;
        return false;
    }

    public int size() {
        return count;
    }

    /**
     * Level must lie in 0 to levels-1; the count rises only after the element is stored.
     */
    public void push(int level, Object element) {
        if (level<0 || level>=levels.length)
            Assert.check(false,"Got wrong level "+level);
        levels[level].add(element);
        count++;
    }

    public Object pop() {
        if (isEmpty())
            return null;
        // The count drops before the search; if no level is non-empty despite a positive count,
        // the assertion reports it.
        count--;
        for (int i = 0; i<levels.length;i++){
            CircularArrayList l = levels[i];
            if (!l.isEmpty())
                return l.removeFirst();
        }
        Assert.check(false,"Concurrent error in LevelArray? "+count);
        return null;
    }

    public Object getFirstKey() {
        if (isEmpty())
            return null;
        for (int i = 0; i<levels.length;i++){
            CircularArrayList l = levels[i];
            if (!l.isEmpty())
                return l.getFirstKey();
        }
        Assert.check(false,"Concurrent error in LevelArray? "+count);
        return null;
    }

    /**
     * Scans every level, so the cost grows with the total size.
     */
    public boolean containsKey(Object entry) {
        for (int i = 0; i<levels.length;i++){
            CircularArrayList l = levels[i];
            if (l.containsKey(entry))
                return true;
        }
        return false;
    }

    /**
     * Copies level by level in level order, advancing offset by what each level copied, and
     * returns the total count, not the offset reached.
     */
    public int copyKeys(Object array[], int offset) {
        for (int i = 0; i<levels.length;i++){
            CircularArrayList l = levels[i];
            offset+=l.copyTo(array,offset);
        }
        return count;
    }

    public int keys(Object dest[]) {
        return copyKeys(dest,0);
    }

    public Object[] keys() {
        Object keys[] = new Object[count];
        copyKeys(keys,0);
        return keys;
    }

    public IIterator iterator() {
        // Iteration is not offered; any call throws.
        throw new OctoRuntimeException();
    }

}
