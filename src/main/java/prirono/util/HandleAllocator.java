/*
 * Allocates int handles, recording taken ones in a set. The scan for a free value resumes just
 * after the last one returned, inside a universe bound that starts at 4.
 */
package prirono.util;

import prirono.collections.util.InsertionOrderSet;

public final class HandleAllocator {


    private final InsertionOrderSet handles = new InsertionOrderSet();
    private int universe = 4;
    private int nextHandle = 0;

    public int getUniverse(){
        return universe;
    }

    public int allocate() {
        for (;;nextHandle++){
            // At the bound, the universe grows by half (4, 6, 9) when the set holds more than two
            // thirds of it, e.g. 4 handles give 4*3/2=6>4; otherwise the scan wraps back to 0.
            if (nextHandle==universe)
                if (handles.size()*3/2>universe)
                    universe=universe*3/2;
                else
                    nextHandle = 0;

            if (!handles.containsKey(nextHandle)){
                handles.add(Integer.valueOf(nextHandle));
                // Post-increment, so the next search starts after the handle just given out.
                return nextHandle++;
            }
        }
    }

    public boolean isAllocated(int handle) {
        return handles.remove(Integer.valueOf(handle));
    }


    public String describe(){
        return "Universe:"+universe+". nextHandle:"+nextHandle+". Handles:"+handles.size();
    }

}
