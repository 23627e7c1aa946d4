// Stand-in for androidx.media3 (see README): reads file:, content: and http(s): URIs.
package androidx.media3.datasource;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DefaultDataSource implements DataSource {
  private final Context context;
  private InputStream stream;
  private HttpURLConnection connection;

  private DefaultDataSource(Context context) {
    this.context = context;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    Uri uri = dataSpec.uri;
    String scheme = uri.getScheme();
    if (scheme == null || "file".equals(scheme)) {
      stream = new FileInputStream(uri.getPath());
    } else if ("content".equals(scheme)) {
      stream = context.getContentResolver().openInputStream(uri);
      if (stream == null) throw new IOException("Could not open " + uri);
    } else if ("http".equals(scheme) || "https".equals(scheme)) {
      connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
      int status = connection.getResponseCode();
      if (status >= 300) throw new IOException("Response code: " + status + " for " + uri);
      stream = connection.getInputStream();
      return connection.getContentLengthLong();
    } else {
      throw new IOException("Unsupported scheme: " + uri);
    }
    return -1;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return stream.read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    try {
      if (stream != null) stream.close();
    } finally {
      if (connection != null) connection.disconnect();
      stream = null;
      connection = null;
    }
  }

  public static final class Factory implements DataSource.Factory {
    private final Context context;

    public Factory(Context context) {
      this.context = context.getApplicationContext();
    }

    @Override
    public DataSource createDataSource() {
      return new DefaultDataSource(context);
    }
  }
}
