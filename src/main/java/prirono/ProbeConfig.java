package prirono;

/**
 * The hosts one kind of probe of a proxy examination is run against (the TCP ones or the UDP
 * ones); a SessionController examines one of each.
 */
public interface ProbeConfig extends HostSource {
}
