package net.http;

/**
 * Receives the body of a gateway response in chunks; complete is called once the body has ended.
 */
public abstract class ResponseSink {
    public abstract void writeChunk(byte[] chunk, int len);

    public abstract void complete();
}
