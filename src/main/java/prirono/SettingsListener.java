package prirono;

/**
 * Hears when a value of the settings changes.
 */
public interface SettingsListener {
    void settingChanged(AbstractSettings settings, String name, Object value);
}
