// Stand-in for androidx.media3 (see README): a readable source of media bytes.
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
  /** Opens the source; answers its length, or -1 when it is not known. */
  long open(DataSpec dataSpec) throws IOException;

  /** Reads up to length bytes; -1 at the end of the source. */
  int read(byte[] buffer, int offset, int length) throws IOException;

  void close() throws IOException;

  interface Factory {
    DataSource createDataSource();
  }
}
