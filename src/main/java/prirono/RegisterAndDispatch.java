/*
 * Registers itself with the error sink and then with the error result, and finally sets the sink
 * as the result.
 */
package prirono;

public class RegisterAndDispatch implements Runnable {
     final IntercomAddress2 address;
    private final ErrorSink sink;
    private final ErrorResult result;
    RegisterAndDispatch(IntercomAddress2 address, ErrorSink sink,
	    ErrorResult result)
	{this.address = address; this.sink = sink;
    this.result = result;}

    @Override
    public void run() {
	sink.register(this);
	result.register(this);
	result.setResult(sink);
	}
}
