package com.evridex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import com.evridex.api.ApiServer;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

/** The hosts' part: the API stand-in as the server, Android starting the service, the voice engine. */
public abstract class Host {
  static final String TOKEN = "clave";
  Application app;
  ApiServer api;
  ServiceController<PlaybackService> service;

  @Before
  public void startHosts() throws Exception {
    app = RuntimeEnvironment.getApplication();
    api = ApiServer.start(0, TOKEN, new File("stubs/api/sample.json"));
    NativeApi.configure(app, api.url(), TOKEN);
    PlaybackLog.reset();
    service = Robolectric.buildService(PlaybackService.class).create();
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
  }

  @After
  public void stopHosts() {
    service.destroy();
    api.stop();
  }

  Player player() {
    return service.get().onGetSession(null).getPlayer();
  }

  /** Waits until the API stand-in has received a request that starts so and holds the fragment. */
  void serverGot(String start, String fragment) throws InterruptedException {
    waitFor(() -> api.received().stream().anyMatch(request -> request.startsWith(start) && request.contains(fragment)));
  }

  /** Runs the main looper until the future is done. */
  static <T> T await(Future<T> future) throws Exception {
    waitFor(future::isDone);
    return future.get();
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(10);
    }
    fail("Sin respuesta a tiempo");
  }

  MediaBrowser browser(MediaBrowser.Listener listener) throws Exception {
    SessionToken token = new SessionToken(app, new ComponentName(app, PlaybackService.class));
    return await(new MediaBrowser.Builder(app, token).setListener(listener).buildAsync());
  }

  static List<MediaItem> children(MediaBrowser browser, String parentId) throws Exception {
    LibraryResult<ImmutableList<MediaItem>> result = await(browser.getChildren(parentId, 0, 100, null));
    assertEquals(LibraryResult.RESULT_SUCCESS, result.resultCode);
    return result.value;
  }

  static String titles(List<MediaItem> items) {
    StringBuilder out = new StringBuilder();
    for (MediaItem item : items) out.append(out.length() > 0 ? "|" : "").append(item.mediaMetadata.title);
    return out.toString();
  }
}
