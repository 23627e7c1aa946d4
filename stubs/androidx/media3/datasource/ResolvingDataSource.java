// Stand-in for androidx.media3 (see README): a data source that lets a resolver rewrite what is
// opened, on the loading thread, before its upstream source opens it.
package androidx.media3.datasource;

import java.io.IOException;

public final class ResolvingDataSource implements DataSource {
  private final DataSource upstream;
  private final Resolver resolver;

  private ResolvingDataSource(DataSource upstream, Resolver resolver) {
    this.upstream = upstream;
    this.resolver = resolver;
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    return upstream.open(resolver.resolveDataSpec(dataSpec));
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return upstream.read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    upstream.close();
  }

  public interface Resolver {
    DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;
  }

  public static final class Factory implements DataSource.Factory {
    private final DataSource.Factory upstreamFactory;
    private final Resolver resolver;

    public Factory(DataSource.Factory upstreamFactory, Resolver resolver) {
      this.upstreamFactory = upstreamFactory;
      this.resolver = resolver;
    }

    @Override
    public DataSource createDataSource() {
      return new ResolvingDataSource(upstreamFactory.createDataSource(), resolver);
    }
  }
}
