package prirono;

/**
 * The logical context an OctoThread runs in; it carries only the context's name.
 */
public final class Tag2 {

	public final String name;

	public Tag2(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
