package prirono.util;

import java.io.File;

import prirono.Log;
import prirono.collections.util.CircularArrayList;
import prirono.collections.util.Comparators;

/**
 * Helper routines for log files.
 **/

public final class FileUtil {


    /**
     * Deletes the oldest files in the directory whose names start with the prefix
     * when there are too many of them.
     *
     * @param file The directory to look in.
     * @param _prefix The leading part of the file names.
     * @param scavengeCount The number of matching files at which the oldest are deleted.
     **/
    public static void pruneLogs(File file, String _prefix  , int scavengeCount  ) {

        String[] names = file.list();
        // list() returns null when the path is not a readable directory; nothing is deleted then.
        if (names != null) pruneLogFiles(file,names,_prefix,scavengeCount);
    }


    public static final File currentDir = new File (".");


    public static void pruneLogFiles(File _path, String names[], String _startsWith ,  int _keepLimit   ) {
        CircularArrayList matches = new CircularArrayList(names.length);
        for (int i = 0; i != names.length; ++i) {
            if (names[i].startsWith(_startsWith)) matches.add(names[i]);
        }
        String [] toScavange =new String[matches.size()];
        matches.keys(toScavange);
        
        // A non-positive limit turns pruning off.
        if (toScavange != null && _keepLimit > 0 && toScavange.length >= _keepLimit) { 
            Log.log("Too many logfiles (" +  toScavange.length + ") begins with '" + _startsWith +"' in path '" + _path.getAbsolutePath() +  "'. Deleting oldest." , 15, "FileMisc");
            // We sort to make oldest files first
            ArrayUtil.sortWithComparator(toScavange, Comparators.UNDERSCORE_ORDER);

            // Deletes length - limit + 1 files, so a full directory drops to limit - 1 and leaves
            // room for a new file; e.g. 12 files with a limit of 10 deletes 3.
            for (int i = 0; i <=  toScavange.length- _keepLimit; ++i) {
                (new File(_path, toScavange[i])).delete();
            }
        }
    }

}
