package prirono;

/**
 * A stream that offers its data to the peer as datagrams; a SentNotice tells how many it sent.
 */
public interface OfferStream {
}
