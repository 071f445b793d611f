/*
 * Says when at least minCount calls and minDelay time have both passed since the first call after
 * creation or reset.
 */
package prirono.util;

import prirono.Clock;

public final class Throttle implements Throttled{

    private long lastTime;
    private int count;

    private final int minCount;
    private final int minDelay;

    public Throttle(int minDelay, int minCount) {
        this.minDelay = minDelay;
        this.minCount = minCount;
        this.lastTime = -1;
    }


    public boolean isReady() {
        // First call starts the window: it stores the time and sets the count to 1.
        if (lastTime==-1){
            lastTime = Clock.SYSTEM.now();
            count=1;
        }
        else{
            count++;
        }
        // With minCount 3 and minDelay 100, a third call at +150 gives true, and a third call at
        // +50 gives false.
        if (count>=minCount && lastTime+minDelay<=Clock.SYSTEM.now())
            return true;
        return false;
    }

    public void reset() {
        lastTime=-1;
    }

    
}
