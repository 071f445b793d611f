package prirono.util;

import java.io.File;

public final class FileLocation
{
    /**
     * The external file object; may be null.
     */
    public final File file;

    /** The file-name for message purposes. */
    public final String name;

    /**
     * file may be null when only a name is known for messages.
     */
    public FileLocation(File file, String name)
    {
	this.file = file;
	this.name = name;
    }

    public FileLocation(File file)
    {
	// file must not be null here.
	this(file, file.toString());
    }

    public FileLocation(String filename)
    {
	this(null, filename);
    }

    /**
     * Gives "name:line" for messages.
     */
    protected String locationAt(int line)
    {
	return name + ':' + line;
    }
}
