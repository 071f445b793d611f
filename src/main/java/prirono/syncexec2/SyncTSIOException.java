/*
 * An IOException subtype with no fields or constructors of its own.
 */
package prirono.syncexec2;

import java.io.IOException;

public final class SyncTSIOException extends IOException
{
  
}
