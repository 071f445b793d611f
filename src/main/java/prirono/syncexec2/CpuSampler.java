/*
 * Samples the user, system and total CPU time of the thread that builds it into three counters
 * created from a StatsContext. The constructor must run on the component's thread; it builds the
 * per-thread stat path from UnixMiscApi.gettid(), registers a ProcStatReader as sampler and a
 * CloseStreamRunnable as shutdown runnable. Both helpers share the one RandomAccessFile through
 * the static accessors: the reader opens or rewinds it for each sample, and the closer closes and
 * clears it.
 */
package prirono.syncexec2;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import prirono.Log;
import prirono.StatsContext;
import prirono.ThrottleControl;
import prirono.p.unix.cjava.UnixMiscApi;

/**
 Samples the cpu times of the constructing thread from /proc.
 */

public final class CpuSampler{
      

    private final SyncTSComponent component;
    private final File file;
    private final ThrottleControl userCpu;
    private final ThrottleControl systemCpu;
    private final ThrottleControl totalCpu;
    private final Runnable stopRunnable = new CloseStreamRunnable(this);
    private final Runnable readRunnable = new ProcStatReader(this);
    /**
     * Null until the first sample, and again after a failed open or read or after shutdown;
     * openFile then opens it anew.
     */
    private RandomAccessFile reader;

    public CpuSampler(StatsContext source) {
        userCpu = source.createCounter("proc.cpuuser", 13 * 4, 0);
        systemCpu = source.createCounter("proc.cpusystem", 13 * 4, 0);
        totalCpu = source.createCounter("proc.cputotal", 13 * 4, 0);
        component = source.getComponent();
        component.checkThread();
        // A /proc/self/task/<tid>/stat file describes one thread, so the samples cover only the
        // constructing thread, not the whole process.
        file = new File("/proc/self/task/" + UnixMiscApi.gettid() + "/stat");
        source.registerSampler(readRunnable);
        source.getComponent().addShutdownRunnable(stopRunnable);
        Log.log("Will sample cpu counters from " + file, 15, "LinCPUCoun");
    }

    /**
     * Opens the file on first use and afterwards seeks to 0, so each sample rereads the line from
     * the start with the same handle; an IOException yields false.
     */
    private final boolean openFile() {
        try {
            if (reader == null) {
                reader = new RandomAccessFile(file, "r");
            } else {
                reader.seek(0);
            }
            return true;
        } catch (IOException io) {
            return false;
        }
    }

    static RandomAccessFile getReader(CpuSampler sampler) {
        return sampler.reader;
    }

    static void setReader(CpuSampler sampler, RandomAccessFile reader) {
        sampler.reader = reader;
    }

    static SyncTSComponent getComponent(CpuSampler sampler) {
        return sampler.component;
    }

    static boolean reopenReader(CpuSampler sampler) {
        return sampler.openFile();
    }

    static File getFile(CpuSampler sampler) {
        return sampler.file;
    }

    static ThrottleControl getUserCpu(CpuSampler sampler) {
        return sampler.userCpu;
    }

    static ThrottleControl getSystemCpu(CpuSampler sampler) {
        return sampler.systemCpu;
    }

    static ThrottleControl getTotalCpu(CpuSampler sampler) {
        return sampler.totalCpu;
    }

}
