package prirono;

import prirono.syncexec2.Registration;
import prirono.syncexec2.ShutdownableComponent;

/**
 * The registration of a listener of a ClientSession's settings: it lasts while it runs, and
 * stopping it removes the listener. Registering a name sets that setting.
 */
public final class ClientSettingsRegistration extends ShutdownableComponent implements Registration {

    private final ClientSession session;

    private final SettingsListener listener;

    ClientSettingsRegistration(ClientSession session, SettingsListener listener) {
        super(session.getBackgroundComponent());
        this.session = session;
        this.listener = listener;
    }

    public void register(String name, Object target) {
        this.session.setAttribute(name, target);
    }

    @Override
    protected void onStop() {
        ClientSession.removeSettingsListener(this.session, this.listener);
        super.onStop();
    }

    @Override
    public String toString() {
        return "settings listener " + this.listener + " of " + this.session.getIdentity();
    }
}
