package prirono;

import prirono.util.AttributeParser;
import prirono.util.CharArrayBuilder;
import prirono.util.xml.XmlNodeBase;

public final class ConsoleLogSink implements LogHandler2 {
  
  /**
   * Guards the shared buffer, because submit can be called from several threads.
   */
  private final Waitable lock = Waitable.create( this );   // For multi-threaded usage of the buffer
  
  private final CharArrayBuilder buffer = new CharArrayBuilder();
  private final LogFormatter formatter;
  private final boolean noStdout;
  private final int maxLevel;

  /**
   * Initialised so that loading is attempted at most once.
   */
  private boolean stringsLoaded; // Set as soon as loading has been attempted
  private Deobfuscator deobfuscator = Deobfuscator.NONE;

  public ConsoleLogSink(LogFormatter format, XmlNodeBase config) {
    this.formatter = format;
    this.stringsLoaded = !Deobfuscator.OBFUSCATED;
    this.noStdout = AttributeParser.getBooleanAttribute( config, "nostdout", false );
    this.maxLevel = AttributeParser.getIntAttribute( config, "maxloglevel", 100 );
  }
  
  /**
   * Make sure that the strings file is loaded.
   * Does nothing if the string file is not available.
   */
  public void loadStringTable() {
    if (this.stringsLoaded)
      return;
    
    if (!"android-sdk-131001A@head.strings".equals("unknown")) {
      
      this.stringsLoaded = true;
      try {
        this.deobfuscator = new StringsDecoder( "android-sdk-131001A@head.strings" );
      } catch (Exception stringsUnavailable) {
        Log.log("No deobfuscation is done as we are missing the string file: "+stringsUnavailable, 15, "ConsoleSnd");
      }
    }
  }

  @Override
  public void shutdown() {
    // nothing to do
  }
  

  /**
   * Formats and deobfuscates a message into the buffer.
   *
   * @param alsoLog the message
   *
   * @return false if the formatted message is empty
   */
  private boolean formatMessage(final Metrics alsoLog) {
    // Produce ready string
    this.buffer.clear();
    this.formatter.format(this.deobfuscator, this.buffer, alsoLog, 0L); 
    this.deobfuscator.apply(this.buffer);
    
    // Add line terminator
    if (this.buffer.getLength()==0)
      return false;
    else
      this.buffer.appendChar2( '\n' );
    
    return true;
  }

  public void submit(final Metrics alsoLog) {
    // The low 7 bits hold the level. Messages above maxloglevel are dropped before locking.
    if ((alsoLog.getFlags()&0x7f)>this.maxLevel)
      return;

    synchronized (this.lock) {
       loadStringTable(); 

      // Messages above level 5 without flag 0x400 go to stdout, the rest to stderr
      if ((alsoLog.getFlags()&0x7f)>5 && (alsoLog.getFlags()&0x400)!=1024) {
        if (!this.noStdout) {
          if (formatMessage(alsoLog)) {
            System.out.print( this.buffer.toString() );
          } else {
            return; // Message omitted
          }
        }
      } else {
        if (formatMessage(alsoLog)) {
          System.out.flush();
          System.err.print(this.buffer.toString());
          System.err.flush();
        } else {
          return; // Message omitted
        }
      }
    } // sync
  } // log
  
  @Override
  public void flush() {
    System.out.flush();
    System.err.flush();
  }

  @Override
  public void start() {
    this.flush();
  }
}
