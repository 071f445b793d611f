/*
 * Closes a CpuSampler's stat file and clears the reference, so a later sample would open the file
 * afresh.
 */
package prirono.syncexec2;

import prirono.util.FileIO;

public class CloseStreamRunnable implements Runnable {
    final CpuSampler sampler;

    CloseStreamRunnable(CpuSampler sampler) {
        this.sampler = sampler;
    }

    public void run() {
        FileIO.closeRandomAccess(CpuSampler.getReader(sampler));
        CpuSampler.setReader(sampler, null);
    }
}
