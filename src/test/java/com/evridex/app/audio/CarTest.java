package com.evridex.app.audio;

import static org.junit.Assert.assertEquals;

import androidx.media3.session.MediaBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarTest extends Host {
  @Test
  public void browsesTheTabsAndPodcasts() throws Exception {
    MediaBrowser car = browser(new MediaBrowser.Listener() {});
    assertEquals("Para ti|Cola|Podcasts|Noticias", titles(children(car, "raiz")));
    assertEquals("Historia en Voz|Ciencia Diaria", titles(children(car, "podcasts")));
  }
}
