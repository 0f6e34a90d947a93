/*
 * Wraps a response entity so its body is read through gzip decompression.
 */
package app.net;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class GzipHttpEntity extends HttpEntityWrapper {
  public GzipHttpEntity(HttpEntity httpentity) {
    super(httpentity);
  }

  @Override
  public InputStream getContent() throws IOException {
    java.io.InputStream inputstream = super.wrappedEntity.getContent();
    return new GZIPInputStream(inputstream);
  }

  public long getContentLength() {
    // -1 reports an unknown length, since the decompressed size differs from the wrapped entity's
    // length.
    return -1L;
  }
}
