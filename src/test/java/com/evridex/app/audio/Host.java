package com.evridex.app.audio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ComponentName;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionToken;

import com.evridex.api.ApiServer;
import com.evridex.host.AndroidHost;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The hosts' part: the API stand-in as the server, Android starting the service (AndroidHost), the voice engine. */
public abstract class Host {
  static final String TOKEN = "clave";
  Application app;
  ApiServer api;
  ServiceController<PlaybackService> service;

  @Before
  public void startHosts() throws Exception {
    app = RuntimeEnvironment.getApplication();
    api = ApiServer.start(0, TOKEN, new File("stubs/api/sample.json"));
    // Needs the server's URL, so it comes after start; port 0 lets the server take any free port.
    NativeApi.configure(app, api.url(), TOKEN);
    PlaybackLog.reset();
    // startVoice acts on the latest TextToSpeech instance, so it runs after the service has been
    // created.
    service = AndroidHost.startService(PlaybackService.class);
    AndroidHost.startVoice();
  }

  @After
  public void stopHosts() {
    service.destroy();
    api.stop();
  }

  Player player() {
    // Takes the player from the service's session without building a controller.
    return service.get().onGetSession(null).getPlayer();
  }

  /** Waits until the API stand-in has received a request that starts so and holds the fragment. */
  void serverGot(String start, String fragment) throws InterruptedException {
    // Entries read "METHOD /path?query body", so start matches method and path, and fragment may
    // also match the body, as with "PUT /v1/queue".
    waitFor(() -> api.received().stream().anyMatch(request -> request.startsWith(start) && request.contains(fragment)));
  }

  static <T> T await(Future<T> future) throws Exception {
    return AndroidHost.await(future);
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    AndroidHost.waitFor(condition);
  }

  static void pass(Duration time) throws InterruptedException {
    AndroidHost.pass(time);
  }

  MediaBrowser browser(MediaBrowser.Listener listener) throws Exception {
    SessionToken token = new SessionToken(app, new ComponentName(app, PlaybackService.class));
    return await(new MediaBrowser.Builder(app, token).setListener(listener).buildAsync());
  }

  static List<MediaItem> children(MediaBrowser browser, String parentId) throws Exception {
    // Asks for the first 100 children and fails the test unless the result is a success.
    LibraryResult<ImmutableList<MediaItem>> result = await(browser.getChildren(parentId, 0, 100, null));
    assertEquals(LibraryResult.RESULT_SUCCESS, result.resultCode);
    return result.value;
  }

  static String titles(List<MediaItem> items) {
    StringBuilder out = new StringBuilder();
    // Joins titles with "|", for example "A|B"; an empty list gives "".
    for (MediaItem item : items) out.append(out.length() > 0 ? "|" : "").append(item.mediaMetadata.title);
    return out.toString();
  }
}
