// Stand-in for what Android itself does for the app on a phone: binds the session's controllers
// to the running service, lets time pass as a device's clock does, and starts the voice engine.
package com.evridex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSessionService;

import java.time.Duration;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

public final class AndroidHost {
  /** How long a wait may take, in real time: ExoPlayer retries a failing load for about 25 s. */
  private static final long WAIT_LIMIT_MS = 90_000;

  private AndroidHost() {}

  /** Creates the service, as Android does, and binds the session's controllers to it. */
  public static <S extends Service> ServiceController<S> startService(Class<S> serviceClass) {
    Application app = RuntimeEnvironment.getApplication();
    ServiceController<S> service = Robolectric.buildService(serviceClass).create();
    ComponentName name = new ComponentName(app, serviceClass);
    for (String action : new String[] {MediaSessionService.SERVICE_INTERFACE, MediaLibraryService.SERVICE_INTERFACE}) {
      Intent intent = new Intent(action).setClassName(name.getPackageName(), name.getClassName());
      // Calls onBind for both session actions at once and registers each binder for its intent,
      // unlike Android, which calls onBind only when the first client binds.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.get().onBind(intent));
    }
    return service;
  }

  /** The voice engine of the latest TextToSpeech has started and synthesizes to files. */
  public static void startVoice() {
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    // Always reports SUCCESS, unlike Android, where the engine calls onInit itself once bound and
    // may report ERROR.
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(engine).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
  }

  /** Lets time pass on the device in 10 ms steps; after each, the player's and other threads catch up. */
  public static void pass(Duration time) throws InterruptedException {
    for (long ms = 0; ms < time.toMillis(); ms += 10) step();
  }

  /** Lets time pass until the condition holds; fails after WAIT_LIMIT_MS of real time. */
  public static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + WAIT_LIMIT_MS;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("Sin respuesta a tiempo");
      step();
    }
  }

  /** Runs the main looper until the future is done. */
  public static <T> T await(Future<T> future) throws Exception {
    waitFor(future::isDone);
    return future.get();
  }

  private static void step() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
    }
    Thread.sleep(1);
  }
}
