package com.evridex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the jobs: the bulletin mix, spoken text, ids, sync, transport and the log. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Host {
  static JSONObject news(long id, long source) throws Exception {
    return new JSONObject().put("id", id).put("fuente", new JSONObject().put("id", source));
  }

  static String sources(List<JSONObject> items) {
    StringBuilder out = new StringBuilder();
    // Concatenates each item's source id, with 0 for an item lacking "fuente", so a mix reads as a
    // string such as "1121".
    for (JSONObject item : items) out.append(item.optJSONObject("fuente") == null ? 0 : item.optJSONObject("fuente").optLong("id"));
    return out.toString();
  }

  @Test
  public void mixBreaksRunsOfThreeAndLeavesTheRestAtTheBack() throws Exception {
    List<JSONObject> items = new ArrayList<>();
    for (long source : new long[] {1, 1, 1, 2}) items.add(news(items.size(), source));
    // Of four items, three come from source 1; the 2 moves up between them, so no three items of
    // one source play in a row.
    assertEquals("1121", sources(AutoLibrary.mix(items)));
    items.clear();
    for (long source : new long[] {1, 1, 1, 1, 2, 3}) items.add(news(items.size(), source));
    // With 1,1,1,1,2,3, each other source splits the run after two items: 1,1,2,1,1,3.
    assertEquals("112113", sources(AutoLibrary.mix(items)));
    items.clear();
    for (long source : new long[] {2, 1, 1, 1, 1}) items.add(news(items.size(), source));
    // Once only source 1 is left, its run cannot be broken and stays whole at the back.
    assertEquals("21111", sources(AutoLibrary.mix(items)));
    // An item with no fuente reads as 0 and keeps its place at the front.
    items.add(0, new JSONObject().put("id", 9));
    assertEquals("021111", sources(AutoLibrary.mix(items)));
  }

  @Test
  public void speakableSaysSourceHeadlineAndAShortNewSummary() {
    // Source and headline are trimmed and joined with ". ", and a blank summary adds nothing; with
    // an empty source, the text starts at the headline.
    assertEquals("Marcador. Gol.", AutoLibrary.speakable("Marcador", " Gol ", "  "));
    assertEquals("¿Sube el pan? Sí, un 5 %.", AutoLibrary.speakable("", "¿Sube el pan?", "Sí, un 5 %."));
    // A summary that opens with the headline's words in another case is left out as not new.
    assertEquals("Diario. Sube el pan.", AutoLibrary.speakable("Diario", "Sube el pan", "SUBE el pan: ¡otra vez!"));
    String sentence = "Una frase de relleno que cuenta algo. ";
    String longSummary = sentence.repeat(20);
    // substring(3) drops the leading "T. ". Twenty 38-character sentences make 760 characters,
    // which must be cut to at most 450, at a sentence end.
    String cut = AutoLibrary.speakable("", "T", longSummary).substring(3);
    assertTrue(cut.length() <= 450 && cut.endsWith("algo."));
    String noStops = "x".repeat(500);
    // With no full stop, the summary is cut at exactly 450 characters and ends in "…".
    assertEquals("x".repeat(450) + "…", AutoLibrary.speakable("", "T", noStops).substring(3));
    String earlyStop = "Corta. " + "y".repeat(500);
    // The only stop comes at character 6, so the cut falls at 450 inside the y's rather than after
    // "Corta.".
    assertTrue(AutoLibrary.speakable("", "T", earlyStop).endsWith("y…"));
  }

  @Test
  public void doneStartAndIdRules() throws Exception {
    JSONObject episode = new JSONObject().put("episodio", new JSONObject().put("duracion_s", 1800));
    assertFalse(AutoLibrary.isDone(episode));
    episode.put("progreso", new JSONObject().put("posicion_s", 1770));
    // At 1770 s, 30 s are left: the episode is not done, and playback resumes there. At 1775 s, 25
    // s are left, and it counts as done.
    assertFalse(AutoLibrary.isDone(episode));
    assertEquals(1770, AutoLibrary.startSeconds(episode));
    episode.getJSONObject("progreso").put("posicion_s", 1775);
    assertTrue(AutoLibrary.isDone(episode));
    JSONObject noDuration = new JSONObject().put("progreso", new JSONObject().put("posicion_s", 99_999));
    // Without a duration, a position alone never makes an item done; only completado does, and a
    // done item starts at 0.
    assertFalse(AutoLibrary.isDone(noDuration));
    noDuration.getJSONObject("progreso").put("completado", true);
    assertTrue(AutoLibrary.isDone(noDuration));
    assertEquals(0, AutoLibrary.startSeconds(noDuration));

    // Letters go to lower case and lose their accents, punctuation and hyphens become spaces, runs
    // of spaces collapse and the ends are trimmed.
    assertEquals("economia y bolsa 2", AutoLibrary.normalize(" ¡Economía  y BOLSA-2! "));
    assertEquals("", AutoLibrary.normalize(null));
    // Plain ids pass through, "noticia:" ids give their number, and bulletin ids and null give
    // null.
    assertEquals("123", AutoLibrary.contentId("123"));
    assertEquals("9", AutoLibrary.contentId("noticia:9"));
    assertNull(AutoLibrary.contentId("boletin:todas"));
    assertNull(AutoLibrary.contentId(null));
    assertTrue(AutoLibrary.isNews("noticia:9"));
    assertFalse(AutoLibrary.isNews("9"));
  }

  @Test
  public void progressSyncSendsWholeSecondsForContentIdsOnly() throws Exception {
    // Positions go in milliseconds and are sent as whole seconds: 90_999 ms becomes 90 and -5 ms
    // becomes 0. News and bulletin ids send nothing.
    ProgressSync.send("noticia:201", 5_000, false);
    ProgressSync.send("boletin:todas", 5_000, false);
    ProgressSync.send("104", 90_999, false);
    ProgressSync.send("105", -5, false);
    // Each wait polls the received list on its own, so the order of these two checks does not
    // matter.
    serverGot("PUT /v1/content/105/progress", "\"posicion_s\":0,");
    serverGot("PUT /v1/content/104/progress", "\"posicion_s\":90,");
    assertFalse(api.received().toString().matches(".*/v1/content/(noticia|boletin).*"));
    // Only the plain content id 104 reaches contenido_ids; the news id and "x" are dropped.
    ProgressSync.setQueue(List.of("104", "noticia:3", "x"));
    serverGot("PUT /v1/queue", "{\"contenido_ids\":[104],");
  }

  @Test
  public void nativeApiErrorsAndEmptyBodies() throws Exception {
    assertEquals(0, NativeApi.put("/v1/content/104/state", new JSONObject().put("leido", true)).length());
    assertEquals("HTTP 404 en /v1/content/999",
        assertThrows(IllegalStateException.class, () -> NativeApi.get("/v1/content/999")).getMessage());
    // Without a token, requests fail and isReady reports false.
    NativeApi.configure(app, api.url(), null);
    assertThrows(IllegalStateException.class, () -> NativeApi.get("/v1/feeds"));
    assertFalse(NativeApi.isReady());
  }

  @Test
  public void playbackLogKeepsTheLatest200AndCountsOnlyAutomaticAdvances() {
    // Of 250 entries only the latest 200 are kept, so the first one left is n50; entries carry
    // text before the message, hence endsWith.
    for (int i = 0; i < 250; i++) PlaybackLog.add("n" + i);
    List<String> log = PlaybackLog.snapshot();
    assertEquals(200, log.size());
    assertTrue(log.get(0).endsWith(" n50"));
    MediaItem item = new MediaItem.Builder().setMediaMetadata(new MediaMetadata.Builder().setTitle("T").build()).build();
    PlaybackLog.transition(item, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
    PlaybackLog.transition(item, Player.MEDIA_ITEM_TRANSITION_REASON_SEEK);
    PlaybackLog.transition(null, Player.MEDIA_ITEM_TRANSITION_REASON_AUTO);
    // Only the two AUTO transitions count, including the one with a null item, which is logged as
    // "?".
    assertEquals(2, PlaybackLog.autoTransitions());
    assertTrue(PlaybackLog.snapshot().get(199).endsWith("→ ? (auto #2)"));
    PlaybackLog.reset();
    assertEquals(0, PlaybackLog.snapshot().size() + PlaybackLog.autoTransitions());
  }
}
