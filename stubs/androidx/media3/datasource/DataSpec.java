// Stand-in for androidx.media3 (see README): what a data source is asked to open.
package androidx.media3.datasource;

import android.net.Uri;

public final class DataSpec {
  public final Uri uri;

  public DataSpec(Uri uri) {
    this.uri = uri;
  }

  public DataSpec withUri(Uri uri) {
    return new DataSpec(uri);
  }
}
