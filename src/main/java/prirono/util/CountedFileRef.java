/*
 * Names a FileLocation at a given count. Public constructors start at count 1. Each change returns
 * a new instance rather than altering this one. parent adds one to the count and ancestor adds its
 * index, while getName asks the location for the text at the current count.
 */
package prirono.util;

import java.io.File;

public final class CountedFileRef extends FileRef {

    public final FileLocation source;

    /**
     * Never changed after construction; increment and plus build new objects instead.
     */
    private final int count;

    public CountedFileRef(File source) {
        this(new FileLocation(source));
    }

    public CountedFileRef(String source) {
        this(new FileLocation(source));
    }

    public CountedFileRef(FileLocation source){
        this.source = source;
        count = 1;
    }

    private CountedFileRef(FileLocation source, int count){
        this.source = source;
        this.count = count;
    }

    public final CountedFileRef increment(){
        return new CountedFileRef(source,count+1);
    }

    public final CountedFileRef plus(int i){
        // Adding zero returns this same instance, with no copy made.
        if (i==0)
            return this;
        return new CountedFileRef(source , count+i);
    }

    public final String getName() {
        return source.locationAt(count);
    }

    @Override
    public File toFile() {
        return source.file;
    }

    @Override
    public FileRef parent() {
        // With count 1, parent gives count 2, and ancestor(3) gives count 4.
        return increment();
    }

    @Override
    public FileRef ancestor(int index) {
        return plus(index);
    }
}
