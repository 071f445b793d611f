package prirono;

import prirono.util.ByteArray;

public final class ProtocolMessage implements Metrics {

    private final long baseTime;
    private final boolean absolute;

    /**
     * The host name
     */
    public final String host;

    /**
     * The user name
     */
    public final String userName;

    /**
     * The agent description.
     */
    public final String agent;

    /**
     * An extra suffix, written last.
     */
    public final String suffix;

    /**
     * Always absolute, so getTime returns the base time and ignores the provided time.
     */
    private ProtocolMessage(long baseTime, final String host, final String userName, final String agent, final String suffix) {
        this.baseTime = baseTime;
        this.absolute = true;
        this.host = host;
        this.userName = userName;
        this.agent = agent;
        this.suffix = suffix;
    }

    public ProtocolMessage(final AbstractSettings config) {
        this(config.now(), config.getPlatform(), config.getNodeId(), LogUtil.systemInfo(),
                "");
    }

    /**
     * Layout: short type 4, int size, long time, then agent, user name, host and suffix strings.
     */
    @Override
    public int write(final ByteArray output, long providedTime) {
        // Write out the message header.
        int totalSize = 0;
        totalSize += output.writeShort(4);
        // This is a placeholder for the size, filled in once the body has been written.
        totalSize += output.writeInt(0);

        // Store data that will change during writing to later on get correct lengths.
        int sizeIndex = output.size3() - 4;

        totalSize += output.writeLong(getTime(providedTime));
        totalSize += output.writeString(this.agent);
        totalSize += output.writeString(this.userName);
        totalSize += output.writeString(this.host);
        totalSize += output.writeString(this.suffix);

        // The stored size includes the 6-byte type and size header.
        output.setInt(sizeIndex, totalSize);

        return totalSize;
    }

    public short getType() {
        return 4;
    }

    /**
     * Gets the time.
     *
     * @return The base time if absolute, otherwise the base time plus the provided time.
     */
    public long getTime(long providedTime) {
        if (this.absolute) {
            return this.baseTime;
        } else {
            return this.baseTime + providedTime;
        }
    }

    public int getFlags() {
        return 15;
    }
}
