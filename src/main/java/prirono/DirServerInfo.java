package prirono;

import prirono.util.xml.XmlNode;

/**
 * Answers looked up in the directory server, by key.
 */
public interface DirServerInfo {

    /**
     * @param key the key that was looked up
     * @return the answer for the key, or null if there is none
     */
    XmlNode getNode(String key);
}
