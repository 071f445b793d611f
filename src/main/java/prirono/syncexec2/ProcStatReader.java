/*
 * Takes one CPU sample for a CpuSampler. On the component's thread it opens or rewinds the stat
 * file, reads it into a reused 4 KiB buffer, splits it on spaces and sets the user, system and
 * total counters to the fields' values times 10. Open and read failures log and clear the
 * sampler's reader, so the next run opens the file again; too few fields or a parse error only
 * log, and the counters keep their earlier totals.
 */
package prirono.syncexec2;

import java.io.IOException;

import prirono.Log;
import prirono.util.AttributeParser;
import prirono.util.BaseCodec;
import prirono.util.ContextException;
import prirono.util.FileIO;
import prirono.util.StringUtil;

public class ProcStatReader implements Runnable {
    final byte[] buffer;
   final CpuSampler sampler;

    ProcStatReader(CpuSampler sampler) {
        this.sampler = sampler;
        buffer = new byte[4 * 1024];
    }

    public void run() {
        CpuSampler.getComponent(sampler).checkThread();

        if (!CpuSampler.reopenReader(sampler)) {
            Log.log("Failed reopening " + CpuSampler.getFile(sampler), 10, "LinCPUCoun");
            CpuSampler.setReader(sampler, null);
            return;
        }

        String[] fields;

        try {
            // bytesRead bounds the decoded text, so bytes left in the buffer from a longer earlier
            // read are ignored.
            final int bytesRead = FileIO.readFully(CpuSampler.getReader(sampler), this.buffer);
            final String statLine = BaseCodec.bytesToStringRange(buffer, 0, bytesRead);
            fields = StringUtil.split(statLine, ' ', false);
        } catch (IOException io) {
            Log.log(io, "When reading from " + CpuSampler.getFile(sampler), 5, "LinCPUCoun");
            CpuSampler.setReader(sampler, null);
            return;
        }

        // fields 14 and 15 (user and system time) are read below
        if (fields.length < (15)){
            // Fewer than 15 fields would put index 14 below out of range; the reader is kept,
            // since the read itself succeeded.
            Log.log ("Too few fields in " + CpuSampler.getFile(sampler) + ": " + StringUtil.arrayToString(fields), 5, "LinCPUCoun");
            return;
        }

        try {
            // user and system time, scaled by 10
            final long user = AttributeParser.parseLong(fields[(14 - 1)]);
            final long system = AttributeParser.parseLong(fields[1 + (14 - 1)]);

            // Example: fields[13] = "250" and fields[14] = "40" give user 2500, system 400 and
            // total 2900.
            CpuSampler.getUserCpu(sampler).setTotal(user * 10);
            CpuSampler.getSystemCpu(sampler).setTotal(system * 10);
            CpuSampler.getTotalCpu(sampler).setTotal(user * 10 + system * 10);
        } catch (ContextException ne) {
            Log.log(ne, "When parsing from " + CpuSampler.getFile(sampler), 5, "LinCPUCoun");
        }

    }
}
