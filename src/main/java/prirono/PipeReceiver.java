package prirono;

/**
 * Gets the pipe a moved connection runs on, once it is ready on the wanted component.
 */
public interface PipeReceiver {

    void receive(PipeComponent pipe);
}
