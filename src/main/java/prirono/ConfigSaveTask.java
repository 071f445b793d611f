/*
 * When invoked, writes the owner's settings location text to the configured file. An IOException
 * is not rethrown; it is logged as a flagged message tagged reconf that names the file and the
 * error.
 */
package prirono;

import java.io.File;
import java.io.IOException;
import prirono.util.FileIO;

public final class ConfigSaveTask extends ScheduledTask implements ThrowingAction {
  private File file;
  final Reconfigurator owner;
  
  ConfigSaveTask(Reconfigurator that, File file) {
    super(null, 1990);
    this.owner = that;
    this.file = file;
  }
  
  public void invoke() {
    try {
      FileIO.writeText(owner.settings.location.toString(), file);
    } catch (IOException e) {
      String err = e.getMessage();
      Log.logFlagged(new StringBuilder().append("When writing to ").append(file).append(": ").append(err).toString(), "Could not save new configuration to disk", 15, "reconf");
    }
  }
}
