package prirono.util;

import java.io.File;

public final class CompositeFileRef extends FileRef {

    /**
     * The first part of the descriptor sequence.
     */
    public final FileRef first;


    /**
     * The last part of the descriptor sequence.
     */
    public final FileRef second;


    /**
     * Constructs a CompositeFileRef.
     *
     * @param first the first part of the descriptor sequence.
     * @param second the last part of the descriptor sequence.
     */
	public CompositeFileRef(FileRef first, FileRef second) {
		this.first=first;
		this.second=second;
	}

    /**
     * Join two descriptors. If either is <code>null</code>, the
     * other will be returned. Otherwise, a merged CompositeFileRef
     * will be constructed and returned.
     *
     * @param first the first part of the joint descriptor
     * @param second the second part of the joint descriptor
     * @return the joint descriptor.
     */
    public static FileRef join(FileRef first, FileRef second){
        if (first==null)
            return second;
        if (second==null)
            return first;
        return new CompositeFileRef(first, second);
    }

	@Override
	public File toFile() {
		// The second reference is tried first, and the first one only when the second has no file.
		File f;
		f = second.toFile();
		if (f!=null)
			return f;
		return first.toFile();
	}

	public String getName() {
		// For example, names "a" and "b" give "a -> b".
		return first.getName()+" -> "+second.getName();
	}



}
