// Stand-in for androidx.media3 (see README): one item of a queue or of the browse tree.
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
  public final String mediaId;
  /** Present only when the item has a URI to play. */
  public final LocalConfiguration localConfiguration;
  public final MediaMetadata mediaMetadata;
  public final ClippingConfiguration clippingConfiguration;
  public final RequestMetadata requestMetadata;

  private MediaItem(Builder builder) {
    mediaId = builder.mediaId;
    localConfiguration = builder.uri != null ? new LocalConfiguration(builder.uri) : null;
    mediaMetadata = builder.mediaMetadata;
    clippingConfiguration = builder.clippingConfiguration;
    requestMetadata = builder.requestMetadata;
  }

  public Builder buildUpon() {
    Builder builder = new Builder()
        .setMediaId(mediaId)
        .setMediaMetadata(mediaMetadata)
        .setClippingConfiguration(clippingConfiguration)
        .setRequestMetadata(requestMetadata);
    return builder.setUri(localConfiguration != null ? localConfiguration.uri : null);
  }

  public static final class Builder {
    private String mediaId = "";
    private Uri uri;
    private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;
    private ClippingConfiguration clippingConfiguration = new ClippingConfiguration.Builder().build();
    private RequestMetadata requestMetadata = new RequestMetadata.Builder().build();

    public Builder setMediaId(String mediaId) {
      this.mediaId = mediaId;
      return this;
    }

    public Builder setUri(String uri) {
      return setUri(uri != null ? Uri.parse(uri) : null);
    }

    public Builder setUri(Uri uri) {
      this.uri = uri;
      return this;
    }

    public Builder setMediaMetadata(MediaMetadata mediaMetadata) {
      this.mediaMetadata = mediaMetadata;
      return this;
    }

    public Builder setClippingConfiguration(ClippingConfiguration clippingConfiguration) {
      this.clippingConfiguration = clippingConfiguration;
      return this;
    }

    public Builder setRequestMetadata(RequestMetadata requestMetadata) {
      this.requestMetadata = requestMetadata;
      return this;
    }

    public MediaItem build() {
      return new MediaItem(this);
    }
  }

  public static final class LocalConfiguration {
    public final Uri uri;

    private LocalConfiguration(Uri uri) {
      this.uri = uri;
    }
  }

  /** The part of the source that is played. */
  public static final class ClippingConfiguration {
    public final long startPositionMs;
    public final long endPositionMs;

    private ClippingConfiguration(long startPositionMs, long endPositionMs) {
      this.startPositionMs = startPositionMs;
      this.endPositionMs = endPositionMs;
    }

    public static final class Builder {
      private long startPositionMs;
      private long endPositionMs = C.TIME_END_OF_SOURCE;

      public Builder setStartPositionMs(long startPositionMs) {
        this.startPositionMs = startPositionMs;
        return this;
      }

      public Builder setEndPositionMs(long endPositionMs) {
        this.endPositionMs = endPositionMs;
        return this;
      }

      public ClippingConfiguration build() {
        return new ClippingConfiguration(startPositionMs, endPositionMs);
      }
    }
  }

  /** What a controller asked for, such as a spoken search. */
  public static final class RequestMetadata {
    public final String searchQuery;

    private RequestMetadata(String searchQuery) {
      this.searchQuery = searchQuery;
    }

    public static final class Builder {
      private String searchQuery;

      public Builder setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
        return this;
      }

      public RequestMetadata build() {
        return new RequestMetadata(searchQuery);
      }
    }
  }
}
