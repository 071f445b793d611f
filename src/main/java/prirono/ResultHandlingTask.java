package prirono;

import prirono.syncexec2.ReadOperation;

/*
  Handles a completed header read: a failed read, a header that does not match, or a matching header.
 */
public class ResultHandlingTask implements Runnable {
  final ProtocolHeaderReader owner;
  private final prirono.syncexec2.ReadOperation result;
  ResultHandlingTask(ProtocolHeaderReader owner, prirono.syncexec2.ReadOperation result) {
    this.owner = owner;
    this.result = result;
  }
  /**
   * Failure is checked first, so the buffer is examined only after a successful read. 40104 marks
   * a mismatch and 40001 a match.
   */
  public void run() {
    if (!result.isSuccessful()) {
      ProtocolHeaderReader.handleReadFailure(owner, result);
    } else if (!ProtocolHeaderReader.readHeader(owner, result.getBuffer())) {
      // The data read is not the expected header
      ProtocolHeaderReader.shutdown(owner, 40104);
    } else {
      ProtocolHeaderReader.shutdown(owner, 40001);
    }
  }
}
