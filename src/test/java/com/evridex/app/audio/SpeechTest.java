/*
 * Checks Speech through the service's player. A news item whose URI comes from Speech.uriFor is
 * played, the text the engine synthesized is read from Robolectric's TextToSpeech shadow, and the
 * result is looked for in the voz cache folder.
 */
package com.evridex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.media3.common.MediaItem;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** tts: items, as a bulletin plays them, on the service's player. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest extends Host {
  /**
   * Replaces the player's list with this one item at position 0 and starts it.
   */
  void play(String key, String text) throws Exception {
    MediaItem item = new MediaItem.Builder().setMediaId("noticia:1").setUri(Speech.uriFor(key, text)).build();
    player().setMediaItems(List.of(item), 0, 0);
    player().prepare();
    player().play();
  }

  @Test
  public void synthesizesEachKeyOnceIntoTheCache() throws Exception {
    play("n1", "Diario Norte. Sube el pan.");
    waitFor(() -> player().isPlaying());
    ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    assertEquals("Diario Norte. Sube el pan.", engine.getLastSynthesizeToFileText());
    File cached = new File(app.getCacheDir(), "voz/n1.wav");
    assertTrue(cached.isFile());
    // Same key, new text: the engine's last text stays the old one, so the cached file is reused
    // and nothing is synthesized again.
    play("n1", "Otro texto.");
    waitFor(() -> player().isPlaying());
    assertEquals("Diario Norte. Sube el pan.", engine.getLastSynthesizeToFileText());
    assertEquals(cached, engine.getLastSynthesizeToFile().getParentFile().toPath().resolve("n1.wav").toFile());
  }

  @Test
  public void anEngineThatNeverStartsGivesAPlayerError() throws Exception {
    service.destroy();
    // Built without AndroidHost, so the voice engine never reports init and the session is not
    // bound; player() reaches the session directly.
    service = Robolectric.buildService(PlaybackService.class).create();
    play("n2", "Nadie lo dirá.");
    waitFor(() -> PlaybackLog.snapshot().toString().contains("error: ERROR_CODE_IO_UNSPECIFIED"));
    assertFalse(new File(app.getCacheDir(), "voz/n2.wav").exists());
  }
}
