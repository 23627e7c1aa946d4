/*
 * Tests the Android Auto side through a MediaBrowser on PlaybackService's session. It covers the
 * browse tree and its tabs, item lookup, voice search and spoken requests, and the queue a chosen
 * item builds. It also covers the custom buttons, speech for news, progress sent to the server and
 * when the service stops. Host provides the linked API, the service, player() and the waiting
 * helpers. connectCar attaches a listener whose recorded parents and search count the tests poll.
 * Queues are compared as joined media ids, such as "102,104,101".
 */
package com.evridex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionError;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Android Auto, through a MediaBrowser on PlaybackService's session. */
@RunWith(RobolectricTestRunner.class)
public class CarTest extends Host {
  MediaBrowser car;
  /**
   * Parents passed to onChildrenChanged, in arrival order.
   */
  final List<String> changed = new ArrayList<>();
  /**
   * Stays -1 until the first search notification, so a wait for a real count cannot match early.
   */
  int searchCount = -1;

  @Before
  public void connectCar() throws Exception {
    car = browser(new MediaBrowser.Listener() {
      @Override public void onChildrenChanged(MediaBrowser browser, String parentId, int count, LibraryParams params) {
        changed.add(parentId);
      }

      @Override public void onSearchResultChanged(MediaBrowser browser, String query, int count, LibraryParams params) {
        searchCount = count;
      }
    });
  }

  static String ids(List<MediaItem> items) {
    List<String> ids = new ArrayList<>();
    for (MediaItem item : items) ids.add(item.mediaId);
    return String.join(",", ids);
  }

  /**
   * C.TIME_UNSET leaves the start position to the service. The reference comparison waits until
   * the service has put a new item in place and is playing it.
   */
  void play(MediaItem item) throws Exception {
    MediaItem before = player().getCurrentMediaItem();
    car.setMediaItems(List.of(item), 0, C.TIME_UNSET);
    car.prepare();
    car.play();
    waitFor(() -> player().isPlaying() && player().getCurrentMediaItem() != before);
  }

  static MediaItem byId(String mediaId) {
    return new MediaItem.Builder().setMediaId(mediaId).build();
  }

  /**
   * An item with only a search query and no media id, as a voice request arrives.
   */
  static MediaItem spoken(String phrase) {
    return new MediaItem.Builder().setRequestMetadata(
        new MediaItem.RequestMetadata.Builder().setSearchQuery(phrase).build()).build();
  }

  void press(String command) throws Exception {
    await(car.sendCustomCommand(new SessionCommand(command, Bundle.EMPTY), Bundle.EMPTY));
  }

  /**
   * Returns the button's name for the command, with " (no)" added when disabled, or null if no
   * button carries that command.
   */
  String button(String command) {
    for (CommandButton button : car.getMediaButtonPreferences()) {
      if (command.equals(button.sessionCommand.customAction)) return button.displayName + (button.isEnabled ? "" : " (no)");
    }
    return null;
  }

  @Test
  public void onlyTheTabsAnswerBeforeLinking() throws Exception {
    // While unlinked, the root and its four tabs still answer, but each tab's children and any
    // search fail with ERROR_SESSION_AUTHENTICATION_EXPIRED.
    NativeApi.configure(app, null, null);
    assertEquals("Evridex", await(car.getLibraryRoot(null)).value.mediaMetadata.title);
    assertEquals("Para ti|Cola|Podcasts|Noticias", titles(children(car, "raiz")));
    for (String tab : new String[] {"para_ti", "cola", "podcasts", "noticias"}) {
      assertEquals(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED, await(car.getChildren(tab, 0, 50, null)).resultCode);
    }
    assertEquals(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED, await(car.search("historia", null)).resultCode);
  }

  @Test
  public void forYouHasTheBulletinThenListeningThenNew() throws Exception {
    List<MediaItem> items = children(car, "para_ti");
    // The all-news bulletin comes first. Episodes in progress (102, 107) follow under "Continuar
    // escuchando", and from index 3 the new ones are grouped under "Novedades".
    assertEquals("boletin:todas,102,107,101,104,105,106", ids(items));
    assertEquals("8 noticias pendientes · en voz", items.get(0).mediaMetadata.subtitle);
    assertEquals("Ciencia Diaria · 1 h 30 min", items.get(5).mediaMetadata.subtitle);
    assertEquals("Continuar escuchando", items.get(1).mediaMetadata.extras.getString(
        "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"));
    assertEquals("Novedades", items.get(3).mediaMetadata.extras.getString(
        "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"));
  }

  @Test
  public void queueTabLeavesOutFinishedEpisodes() throws Exception {
    List<MediaItem> items = children(car, "cola");
    // Finished episodes are left out. 102 is started, with status 1 and 0.25 completion; a quarter
    // of its 40 minutes leaves 30 min. 104 is unstarted, with status 0 and its full 50 min.
    assertEquals("102,104,101", ids(items));
    Bundle started = items.get(0).mediaMetadata.extras;
    assertEquals("Historia en Voz · quedan 30 min", items.get(0).mediaMetadata.subtitle);
    assertEquals(1, started.getInt("android.media.extra.PLAYBACK_STATUS"));
    assertEquals(0.25, started.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE"), 0.001);
    assertEquals("Ciencia Diaria · 50 min", items.get(1).mediaMetadata.subtitle);
    assertEquals(0, items.get(1).mediaMetadata.extras.getInt("android.media.extra.PLAYBACK_STATUS"));
  }

  @Test
  public void podcastsTabListsActiveFeedsAndTheirEpisodes() throws Exception {
    List<MediaItem> feeds = children(car, "podcasts");
    assertEquals("fuente:1,fuente:2", ids(feeds));
    assertEquals("2 pendientes", feeds.get(0).mediaMetadata.subtitle);
    assertEquals("3 pendientes", feeds.get(1).mediaMetadata.subtitle);
    // Feed artwork points at the provider, with the original image URL in the "u" query parameter.
    assertEquals(api.url() + "/img/historia.png", feeds.get(0).mediaMetadata.artworkUri.getQueryParameter("u"));
    List<MediaItem> episodes = children(car, "fuente:1");
    assertEquals("101,102,103", ids(episodes));
    // 103 has status 2, and an unknown feed gives an empty list rather than an error.
    assertEquals(2, episodes.get(2).mediaMetadata.extras.getInt("android.media.extra.PLAYBACK_STATUS"));
    assertEquals(0, children(car, "fuente:x").size());
  }

  @Test
  public void newsTabHasOneBulletinPerCategoryWithPendingNews() throws Exception {
    List<MediaItem> items = children(car, "noticias");
    // One bulletin for all news, then one per category with pending news; Economía has 6 and
    // Deportes 5.
    assertEquals("boletin:todas,boletin:economia,boletin:deportes", ids(items));
    assertEquals("Todas tus noticias|Economía|Deportes", titles(items));
    assertEquals("6 noticias pendientes · en voz", items.get(1).mediaMetadata.subtitle);
    assertEquals("5 noticias pendientes · en voz", items.get(2).mediaMetadata.subtitle);
  }

  @Test
  public void getsOneItemById() throws Exception {
    LibraryResult<MediaItem> item = await(car.getItem("104"));
    assertEquals("El origen del universo", item.value.mediaMetadata.title);
    // A malformed id gives ERROR_BAD_VALUE, while a well-formed id the API lacks gives ERROR_IO.
    assertEquals(SessionError.ERROR_BAD_VALUE, await(car.getItem("nada")).resultCode);
    assertEquals(SessionError.ERROR_IO, await(car.getItem("999")).resultCode);
  }

  @Test
  public void voiceSearchPrefersANamedPodcastThenTitles() throws Exception {
    // A podcast's name returns its episodes, and a title word matches regardless of case. Each
    // fetch waits for the count notification of its own search first.
    await(car.search("historia en voz", null));
    waitFor(() -> searchCount == 2);
    assertEquals("101,102", ids(await(car.getSearchResult("historia en voz", 0, 50, null)).value));
    await(car.search("UNIVERSO", null));
    waitFor(() -> searchCount == 1);
    assertEquals("104", ids(await(car.getSearchResult("UNIVERSO", 0, 50, null)).value));
  }

  @Test
  public void aChosenEpisodeStartsTheQueueAtItsSavedPosition() throws Exception {
    // Choosing 102 plays the server queue from 102 at its saved position of at least 600000 ms, 10
    // of its 40 minutes, and sends the queue back as [102,104,101]. Choosing 104 drops what came
    // before it, and 105, absent from the queue, is put in front.
    play(byId("102"));
    assertEquals("102,104,101", ids(queue()));
    assertTrue(player().getCurrentPosition() >= 600_000);
    serverGot("PUT /v1/queue", "[102,104,101]");
    play(byId("104"));
    assertEquals("104,101", ids(queue()));
    play(byId("105"));
    assertEquals("105,104,101", ids(queue()));
  }

  @Test
  public void aBulletinPlaysItsNewsMixedAsSpeech() throws Exception {
    // A full bulletin holds 8 news items, no three in a row share an artist, and the first one is
    // spoken through a tts: URI.
    play(byId("boletin:todas"));
    List<MediaItem> news = queue();
    assertEquals(8, news.size());
    for (int i = 2; i < news.size(); i++) {
      assertFalse(artist(news, i).equals(artist(news, i - 1)) && artist(news, i).equals(artist(news, i - 2)));
    }
    assertEquals("tts", news.get(0).localConfiguration.uri.getScheme());
  }

  @Test
  public void aSpokenPhrasePlaysABulletinSearchResultsOrTheQueue() throws Exception {
    // A sports phrase plays the 5-item sports bulletin, "universo" plays its search result, and a
    // blank phrase falls back to the queue.
    play(spoken("pon las noticias de deportes"));
    assertEquals("Diario Norte", artist(queue(), 0));
    assertEquals(5, queue().size());
    play(spoken("universo"));
    assertEquals("104", ids(queue()));
    play(spoken(" "));
    assertEquals("102,104,101", ids(queue()));
  }

  @Test
  public void resumptionPlaysTheServerQueueOnceLinked() throws Exception {
    // Unlinked, play finds nothing; idling the main looper lets that attempt finish before the
    // count is checked. Once linked, the same play resumes the server queue.
    NativeApi.configure(app, null, null);
    car.play();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, player().getMediaItemCount());
    NativeApi.configure(app, api.url(), TOKEN);
    car.play();
    waitFor(() -> player().isPlaying());
    assertEquals("102,104,101", ids(queue()));
  }

  @Test
  public void playerButtonsSeekCycleSpeedSaveAndSkip() throws Exception {
    // The wait lets the save button reach "Quitar de guardados" first. Forward goes from 0 to
    // 30000 and back to 20000, within 100 ms. Speed cycles 1.2, 1.5, 1.8, 2 and back to 1, and
    // from 1.3, which is not in that list, it moves to 1.5. Save turns the button to "Guardar" and
    // sends guardado false. Done moves on to 101 and reports 104 as completed at 3000 s, its 50
    // minutes.
    play(byId("104"));
    waitFor(() -> "Quitar de guardados".equals(button(PlaybackService.CMD_SAVE)));
    press(PlaybackService.CMD_FORWARD);
    assertEquals(30_000, player().getCurrentPosition(), 100);
    press(PlaybackService.CMD_BACK);
    assertEquals(20_000, player().getCurrentPosition(), 100);
    float[] speeds = {1.2f, 1.5f, 1.8f, 2f, 1f};
    for (float speed : speeds) {
      press(PlaybackService.CMD_SPEED);
      assertEquals(speed, player().getPlaybackParameters().speed, 0.001);
    }
    player().setPlaybackSpeed(1.3f);
    press(PlaybackService.CMD_SPEED);
    assertEquals(1.5f, player().getPlaybackParameters().speed, 0.001);
    press(PlaybackService.CMD_SAVE);
    assertEquals("Guardar", button(PlaybackService.CMD_SAVE));
    serverGot("PUT /v1/content/104/state", "\"guardado\":false");
    press(PlaybackService.CMD_DONE);
    assertEquals("101", player().getCurrentMediaItem().mediaId);
    serverGot("PUT /v1/content/104/progress", "\"posicion_s\":3000,\"completado\":true");
  }

  @Test
  public void readFullSpeaksTheArticleOrSavesABlockedOne() throws Exception {
    // Read-full disables its button while loading, then plays key "c204", whose text ends "Fin del
    // artículo.". For 205 the key becomes "nofull" and the article is saved on the server instead.
    play(byId("boletin:economia"));
    int at = indexOf("noticia:204");
    player().seekTo(at, 0);
    waitFor(() -> player().isPlaying());
    assertEquals("Leer completa", button(PlaybackService.CMD_FULL));
    press(PlaybackService.CMD_FULL);
    assertEquals("Leer completa (no)", button(PlaybackService.CMD_FULL));
    waitFor(() -> player().getCurrentMediaItem().localConfiguration.uri.getSchemeSpecificPart().equals("c204"));
    assertTrue(player().getCurrentMediaItem().localConfiguration.uri.getFragment().endsWith("Fin del artículo."));
    waitFor(() -> player().isPlaying());

    player().seekTo(indexOf("noticia:205"), 0);
    press(PlaybackService.CMD_FULL);
    waitFor(() -> player().getCurrentMediaItem().localConfiguration.uri.getSchemeSpecificPart().equals("nofull"));
    serverGot("PUT /v1/content/205/state", "\"guardado\":true");
  }

  @Test
  public void progressReachesTheServer() throws Exception {
    // 102 starts near 600 s, so 30 s of playback gives a report at about 630.
    play(byId("102"));
    pass(Duration.ofSeconds(30));
    // A real player's position, read when the sync runs, may be less than a second short of 630 s.
    waitFor(() -> api.received().stream().anyMatch(request -> request.matches(
        "PUT /v1/content/102/progress \\{\"posicion_s\":(629|630),\"completado\":false,.*")));
    // Pausing 10 s before the 2400 s end reports the full 2400 as completed; letting it finish
    // then sends position 0, still completed.
    player().seekTo(2_390_000);
    player().pause();
    serverGot("PUT /v1/content/102/progress", "\"posicion_s\":2400,\"completado\":true");
    player().play();
    pass(Duration.ofSeconds(10));
    waitFor(() -> "104".equals(player().getCurrentMediaItem().mediaId));
    serverGot("PUT /v1/content/102/progress", "\"posicion_s\":0,\"completado\":true");
    // Playing 101's last second to the end reports 1800 completed, and the server's record of 101
    // then shows completado true.
    player().seekTo(2, 1_799_000);
    waitFor(() -> player().isPlaying());
    waitFor(() -> player().getPlaybackState() == androidx.media3.common.Player.STATE_ENDED);
    serverGot("PUT /v1/content/101/progress", "\"posicion_s\":1800,\"completado\":true");
    assertTrue(NativeApi.get("/v1/content/101").getJSONObject("data").getJSONObject("progreso").getBoolean("completado"));
  }

  @Test
  public void readNewsAreMarkedWithOneListRefresh() throws Exception {
    // Both subscriptions first trigger one notification each, which are cleared before the test
    // proper.
    assertEquals(LibraryResult.RESULT_SUCCESS, await(car.subscribe("para_ti", null)).resultCode);
    assertEquals(LibraryResult.RESULT_SUCCESS, await(car.subscribe("noticias", null)).resultCode);
    // media3 tells a browser that subscribes that the list is there to load.
    waitFor(() -> changed.size() == 2);
    changed.clear();
    // Two news items are passed through; after the pause and 3 s both are marked leido on the
    // server, and each subscribed list is notified exactly once.
    play(byId("boletin:deportes"));
    String first = player().getCurrentMediaItem().mediaId;
    player().seekToNextMediaItem();
    String second = player().getCurrentMediaItem().mediaId;
    player().seekToNextMediaItem();
    player().pause();
    pass(Duration.ofSeconds(3));
    serverGot("PUT /v1/content/" + AutoLibrary.contentId(second) + "/state", "\"leido\":true");
    serverGot("PUT /v1/content/" + AutoLibrary.contentId(first) + "/state", "\"leido\":true");
    assertEquals(List.of("para_ti", "noticias"), changed);
  }

  @Test
  public void stopsWithTheTaskOnlyWithNothingToPlay() throws Exception {
    // Removing the task does not stop the service while it plays, only once paused; destroying the
    // service shuts down the speech engine.
    play(byId("104"));
    service.get().onTaskRemoved(null);
    assertFalse(shadowOf(service.get()).isStoppedBySelf());
    player().pause();
    service.get().onTaskRemoved(null);
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
    service.destroy();
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
  }

  /**
   * A snapshot of the player's current items in order.
   */
  List<MediaItem> queue() {
    List<MediaItem> items = new ArrayList<>();
    for (int i = 0; i < player().getMediaItemCount(); i++) items.add(player().getMediaItemAt(i));
    return items;
  }

  /**
   * Throws AssertionError carrying the id when the queue lacks it.
   */
  int indexOf(String mediaId) {
    List<MediaItem> items = queue();
    for (int i = 0; i < items.size(); i++) if (items.get(i).mediaId.equals(mediaId)) return i;
    throw new AssertionError(mediaId);
  }

  /**
   * String.valueOf turns a null artist into "null", so comparisons never hit a null.
   */
  static String artist(List<MediaItem> items, int i) {
    return String.valueOf(items.get(i).mediaMetadata.artist);
  }
}
