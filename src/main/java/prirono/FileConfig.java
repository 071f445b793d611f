package prirono;

import java.io.File;

import prirono.util.xml.XmlNodeBase;

/**
 * The configuration of a client session: the settings XML it was given, with the data folder
 * the session keeps its files in.
 */
public final class FileConfig implements ConnectionFactory2 {

    private final XmlNodeBase settings;
    private final File dataDir;

    /**
     * @param settings the settings node
     * @param dataDir the data folder, or null if the session has none
     */
    FileConfig(XmlNodeBase settings, File dataDir) {
        this.settings = settings;
        this.dataDir = dataDir;
    }

    public XmlNodeBase getHeaders() {
        return this.settings;
    }

    @Override
    public String toString() {
        return "config" + (this.dataDir == null ? "" : " in " + this.dataDir);
    }
}
