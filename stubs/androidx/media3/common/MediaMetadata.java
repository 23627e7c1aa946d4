// Stand-in for androidx.media3 (see README): what is shown of an item.
package androidx.media3.common;

import android.net.Uri;
import android.os.Bundle;

public final class MediaMetadata {
  public static final int MEDIA_TYPE_FOLDER_MIXED = 20;
  public static final int MEDIA_TYPE_PLAYLIST = 21;
  public static final int MEDIA_TYPE_NEWS = 5;
  public static final int MEDIA_TYPE_PODCAST = 32;
  public static final int MEDIA_TYPE_PODCAST_EPISODE = 4;

  public static final MediaMetadata EMPTY = new Builder().build();

  public final CharSequence title;
  public final CharSequence subtitle;
  public final CharSequence artist;
  public final Uri artworkUri;
  public final Bundle extras;
  public final Boolean isBrowsable;
  public final Boolean isPlayable;
  public final Integer mediaType;

  private MediaMetadata(Builder builder) {
    title = builder.title;
    subtitle = builder.subtitle;
    artist = builder.artist;
    artworkUri = builder.artworkUri;
    extras = builder.extras;
    isBrowsable = builder.isBrowsable;
    isPlayable = builder.isPlayable;
    mediaType = builder.mediaType;
  }

  public static final class Builder {
    private CharSequence title;
    private CharSequence subtitle;
    private CharSequence artist;
    private Uri artworkUri;
    private Bundle extras;
    private Boolean isBrowsable;
    private Boolean isPlayable;
    private Integer mediaType;

    public Builder setTitle(CharSequence title) {
      this.title = title;
      return this;
    }

    public Builder setSubtitle(CharSequence subtitle) {
      this.subtitle = subtitle;
      return this;
    }

    public Builder setArtist(CharSequence artist) {
      this.artist = artist;
      return this;
    }

    public Builder setArtworkUri(Uri artworkUri) {
      this.artworkUri = artworkUri;
      return this;
    }

    public Builder setExtras(Bundle extras) {
      this.extras = extras;
      return this;
    }

    public Builder setIsBrowsable(Boolean isBrowsable) {
      this.isBrowsable = isBrowsable;
      return this;
    }

    public Builder setIsPlayable(Boolean isPlayable) {
      this.isPlayable = isPlayable;
      return this;
    }

    public Builder setMediaType(Integer mediaType) {
      this.mediaType = mediaType;
      return this;
    }

    public MediaMetadata build() {
      return new MediaMetadata(this);
    }
  }
}
