// Stand-in for androidx.media3 (see README): hands the player the data sources it loads items with.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;
import androidx.media3.extractor.DefaultExtractorsFactory;

public final class DefaultMediaSourceFactory {
  private final DataSource.Factory dataSourceFactory;

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  public DataSource.Factory getDataSourceFactory() {
    return dataSourceFactory;
  }
}
