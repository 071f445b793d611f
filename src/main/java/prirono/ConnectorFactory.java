package prirono;

import prirono.syncexec2.CombinedShutdownTarget;

/**
 * Key and factory of a per-session handler: AbstractSettings.getOrCreateHandler keeps one handler
 * per factory and asks the factory for a new one when there is none or it has ended.
 */
public interface ConnectorFactory {

    /**
     * @param config the settings the new handler belongs to
     * @return a new handler
     */
    CombinedShutdownTarget create(AbstractSettings config);
}
