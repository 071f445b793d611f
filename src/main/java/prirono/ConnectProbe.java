package prirono;

import prirono.util.xml.XmlNode;

/**
 * The outcome of one connectivity probe of a TcpExamOperation.
 */
public interface ConnectProbe {

    /**
     * @return the probe's report, or null if it has none
     */
    XmlNode getResult();

    /**
     * @return the code the probe shut down with
     */
    int getShutdownCode();

    /**
     * @return true if the probe got through
     */
    boolean isSuccess();

    /**
     * @return true if the probe saw a proxy on the way
     */
    boolean isProxyDetected();

    /**
     * @return true if the probe reached its target without a proxy
     */
    boolean isDirect();
}
