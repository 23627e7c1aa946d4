/*
 * Tests the plug-in from the web side. Each test opens MainActivity through the Capacitor bridge
 * and calls EvridexAudio methods with relaxed JSON. It checks the returned state, the emitted
 * events, the saved preferences and what the service's player does. Host provides the app, the API
 * server, the token, the service and the waiting helpers. call blocks on the bridge's future, and
 * rejection turns a rejected call into its message.
 */
package com.evridex.app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import androidx.media3.common.MediaItem;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.SessionError;

import com.evridex.app.MainActivity;
import com.evridex.host.WebApp;
import com.getcapacitor.JSObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The web side, through MainActivity's bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest extends Host {
  WebApp web;
  /**
   * Every "state" event in arrival order, filled by the listener that openApp registers.
   */
  final List<JSObject> events = new ArrayList<>();

  @Before
  public void openApp() {
    // install runs before each test's activity is built.
    WebApp.install();
    web = WebApp.of(Robolectric.buildActivity(MainActivity.class).setup().get());
    web.listen("EvridexAudio", "state", events::add);
  }

  JSObject call(String method, String json) throws Exception {
    return await(web.call("EvridexAudio", method, new JSObject(json)));
  }

  /**
   * A call that succeeds fails the test with "no rechazado" instead of returning.
   */
  String rejection(String method, String json) throws Exception {
    try {
      call(method, json);
    } catch (ExecutionException rejected) {
      return rejected.getCause().getMessage();
    }
    throw new AssertionError("no rechazado");
  }

  /** Items of the given ids, from the API's audio; each clipped to its first 3 s. */
  JSObject queue(int startIndex, String... ids) throws Exception {
    StringBuilder items = new StringBuilder();
    for (String id : ids) {
      items.append(items.length() > 0 ? "," : "").append("{id:'").append(id).append("',title:'T").append(id)
          .append("',url:'").append(api.url()).append("/audio/").append(id).append(".wav',clipEndMs:3000}");
    }
    return call("setQueue", "{items:[" + items + "],startIndex:" + startIndex + "}");
  }

  /**
   * Waits for the service's player to actually play before reading the state, so isPlaying and
   * durationMs reflect playback.
   */
  JSObject playing() throws Exception {
    waitFor(() -> service.get().onGetSession(null).getPlayer().isPlaying());
    return call("getState", "{}");
  }

  @Test
  public void launcherRegistersThePluginFromTheManifest() throws Exception {
    Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.evridex.app");
    assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
    assertTrue(app.getPackageManager().resolveService(new Intent("androidx.media3.session.MediaLibraryService")
        .setPackage("com.evridex.app"), 0) != null);
    assertTrue(app.getPackageManager().resolveContentProvider("com.evridex.app.artwork", 0) != null);
    PlaybackLog.add("algo");
    call("resetLog", "{}");
    assertEquals(0, call("getState", "{}").getJSONArray("log").length());
  }

  @Test
  public void configureSyncLinksTheCarLibrary() throws Exception {
    // Links are cleared first, so the preferences read afterwards can only come from
    // configureSync. With the right token the car sees two feeds; switching to another token makes
    // the same browse fail with ERROR_IO.
    NativeApi.configure(app, null, null);
    call("configureSync", "{apiUrl:'" + api.url() + "', token:'" + TOKEN + "'}");
    assertEquals(api.url(), app.getSharedPreferences("evridex_nativo", 0).getString("apiUrl", null));
    assertEquals(TOKEN, app.getSharedPreferences("evridex_nativo", 0).getString("token", null));
    MediaBrowser car = browser(new MediaBrowser.Listener() {});
    List<MediaItem> feeds = children(car, "podcasts");
    assertEquals("Historia en Voz|Ciencia Diaria", titles(feeds));
    assertEquals("2 pendientes", feeds.get(0).mediaMetadata.subtitle);
    call("configureSync", "{apiUrl:'" + api.url() + "', token:'otra'}");
    assertEquals(SessionError.ERROR_IO, await(car.getChildren("podcasts", 0, 50, null)).resultCode);
  }

  @Test
  public void setQueueLoadsAndPlaysOrRejects() throws Exception {
    // startIndex 1 picks "b". The state reports position 5000 from startPositionMs, not the item's
    // own startMs of 90000.
    JSObject state = call("setQueue", "{items:[{id:'a',url:'" + api.url() + "/audio/101.wav'},{id:'b',title:'Dos',url:'"
        + api.url() + "/audio/102.wav',startMs:90000}],startIndex:1,startPositionMs:5000,speed:1.5}");
    assertEquals("b", state.getString("id"));
    assertEquals("Dos", state.getString("title"));
    assertEquals(5000, state.getLong("positionMs"));
    assertEquals(1.5, state.getDouble("speed"), 0.001);
    // With no clip the state reports the file's full 2400000 ms (40 minutes) once playing.
    assertEquals(2400_000, playing().getLong("durationMs"));
    // Empty items and an item without a url are rejected, and the queue still holds a and b
    // afterwards.
    assertEquals("items vacío", rejection("setQueue", "{items:[]}"));
    assertTrue(rejection("setQueue", "{items:[{id:'x'}]}").startsWith("items no válido: "));
    assertEquals("[\"a\",\"b\"]", call("getState", "{}").getJSONArray("ids").toString());
  }

  @Test
  public void setUpcomingKeepsOnlyTheCurrentItem() throws Exception {
    // The queue sits on 102 at index 1. setUpcoming drops 101 before it and 104 after it, keeps
    // 102 at index 0 and appends 105.
    queue(1, "101", "102", "104");
    JSObject state = call("setUpcoming", "{items:[{id:'105',url:'" + api.url() + "/audio/105.wav'}]}");
    assertEquals("[\"102\",\"105\"]", state.getJSONArray("ids").toString());
    assertEquals(0, state.getInt("index"));
  }

  @Test
  public void transportCommandsAnswerTheState() throws Exception {
    queue(0, "101", "102");
    // next and previous answer with the new index straight away.
    assertEquals(1, call("next", "{}").getInt("index"));
    assertEquals(0, call("previous", "{}").getInt("index"));
    assertTrue(playing().getBoolean("isPlaying"));
    assertFalse(call("pause", "{}").getBoolean("isPlaying"));
    call("play", "{}");
    assertTrue(playing().getBoolean("isPlaying"));
    // stop leaves an empty queue, so count is 0.
    assertEquals(0, call("stop", "{}").getInt("count"));
  }

  @Test
  public void seekToAndSetSpeed() throws Exception {
    queue(0, "101");
    playing();
    // A fractional position becomes 1500, and a string value is rejected like a missing one.
    assertEquals(1500, call("seekTo", "{positionMs:1500.7}").getLong("positionMs"));
    assertEquals("positionMs requerido", rejection("seekTo", "{}"));
    assertEquals("positionMs requerido", rejection("seekTo", "{positionMs:'10'}"));
    assertEquals(1.8, call("setSpeed", "{speed:1.8}").getDouble("speed"), 0.001);
  }

  @Test
  public void sleepTimerPausesAfterTimeOrAtTheEndOfTheItem() throws Exception {
    queue(0, "101", "102");
    playing();
    // A 1000 ms timer pauses playback once 1000 ms have passed.
    call("setSleepTimer", "{ms:1000}");
    pass(Duration.ofMillis(1000));
    assertFalse(call("getState", "{}").getBoolean("isPlaying"));

    // endOfItem pauses when the 3 s clip of 101 ends, still at index 0; play then continues with
    // the next item.
    call("setSleepTimer", "{endOfItem:true}");
    call("play", "{}");
    playing();
    waitFor(() -> !service.get().onGetSession(null).getPlayer().isPlaying());
    JSObject state = call("getState", "{}");
    assertFalse(state.getBoolean("isPlaying"));
    assertEquals(0, state.getInt("index"));
    call("play", "{}");
    waitFor(() -> service.get().onGetSession(null).getPlayer().getCurrentMediaItemIndex() == 1);

    // ms 0 with endOfItem false replaces the 1000 ms timer, so playback is still running after 2
    // s.
    call("setSleepTimer", "{ms:1000}");
    call("setSleepTimer", "{ms:0,endOfItem:false}");
    pass(Duration.ofSeconds(2));
    assertTrue(playing().getBoolean("isPlaying"));
  }

  @Test
  public void stateCountsAutomaticAdvancesUntilResetLog() throws Exception {
    queue(0, "101", "102");
    playing();
    waitFor(() -> service.get().onGetSession(null).getPlayer().getCurrentMediaItemIndex() == 1);
    JSObject state = playing();
    assertEquals("102", state.getString("id"));
    assertEquals(1, state.getInt("autoTransitions"));
    assertEquals(3000, state.getLong("durationMs"));
    assertTrue(state.getJSONArray("log").toString().contains("auto #1"));
    call("resetLog", "{}");
    assertEquals(0, call("getState", "{}").getInt("autoTransitions"));
  }

  @Test
  public void listenersGetStateEvents() throws Exception {
    // The count starts after playback began; setSpeed and pause each emit exactly one event, so
    // two more arrive.
    queue(0, "101");
    playing();
    JSObject last = events.get(events.size() - 1);
    assertTrue(last.getBoolean("isPlaying"));
    int before = events.size();
    call("setSpeed", "{speed:2}");
    assertEquals(2.0, events.get(events.size() - 1).getDouble("speed"), 0.001);
    call("pause", "{}");
    assertFalse(events.get(events.size() - 1).getBoolean("isPlaying"));
    assertEquals(before + 2, events.size());
  }

  @Test
  public void callsFailWithoutTheService() throws Exception {
    // Once the service is destroyed, calls are rejected with a message starting "No se pudo
    // conectar con el servicio de audio".
    service.destroy();
    assertTrue(rejection("getState", "{}").startsWith("No se pudo conectar con el servicio de audio"));
  }
}
