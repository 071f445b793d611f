package prirono;

import prirono.syncexec2.ChildCompletable;

/**
 * The body of an HTTP request being read by its handler: a stream of the body bytes that ends
 * (read gives -1) after the last of them, and finishes as a child of the request.
 */
public interface BodyInput extends ByteStream, ChildCompletable {
}
