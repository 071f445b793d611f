package prirono;

import java.io.IOException;

/**
 * A selector that can also open a readable stream.
 */
public interface StreamSource extends Selector2
{
    ReadableStream openStream()
        throws
            IOException;
}
