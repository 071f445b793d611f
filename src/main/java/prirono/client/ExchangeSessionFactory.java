package prirono.client;

/**
 * Marker interface for exchange session factories.
 */
public interface ExchangeSessionFactory extends SessionFactory
{
}
