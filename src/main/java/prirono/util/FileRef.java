/*
 * Reference to a file by name. By default parent delegates to ancestor(1), ancestor returns this
 * reference itself and toFile gives null, so subclasses override whichever apply.
 */
package prirono.util;

import java.io.File;

public abstract class FileRef implements Described {

    public final FileRef getDescriptor() {
        return this;
    }

    public abstract String getName();

    @Override
    public final String toString(){
        return getName();
    }


    public FileRef parent(){
        return ancestor(1);
    }

    public FileRef ancestor(int index) {
        return this;
    }

    public File toFile(){
       return null;
    }
}
