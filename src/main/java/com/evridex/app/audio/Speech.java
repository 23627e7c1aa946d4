/*
 * Turns tts: URIs into cached WAV files with the system TextToSpeech engine. The constructor
 * starts the engine; its init callback records the status and opens a latch that fileFor waits on.
 * fileFor then synthesizes one text at a time into a .part file. It waits for the progress
 * listener to report done or error through a latch made for that call, and renames the file on
 * success. shutdown releases the engine.
 */
package com.evridex.app.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Convierte en audio los textos hablados (URIs {@code tts:}) con el TextToSpeech del sistema.
 *
 * Cada clave tiene un solo archivo en la caché: lo ya sintetizado no se repite.
 */
final class Speech {
    /** Espera máxima a que arranque el motor de voz. */
    private static final long INIT_TIMEOUT_S = 5;
    /** Espera máxima a que termine una síntesis (un artículo largo tarda). */
    private static final long SYNTHESIS_TIMEOUT_S = 120;

    /**
     * Subfolder "voz" of the app cache; fileFor creates it on first synthesis.
     */
    private final File dir;
    private final TextToSpeech engine;
    private final CountDownLatch initialized = new CountDownLatch(1);
    /**
     * Written by the init callback and read by fileFor on another thread, hence volatile; it stays
     * ERROR until the callback runs.
     */
    private volatile int initStatus = TextToSpeech.ERROR;
    /** La síntesis en curso; solo hay una a la vez (fileFor es synchronized). */
    private volatile CountDownLatch utterance;
    /**
     * Reset before each synthesis, set only by onError, and read after the latch opens.
     */
    private volatile boolean utteranceFailed;

    Speech(Context context) {
        dir = new File(context.getCacheDir(), "voz");
        engine = new TextToSpeech(context.getApplicationContext(), status -> {
            initStatus = status;
            initialized.countDown();
        });
        // onDone and onError both go through finish; onStart needs nothing.
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String utteranceId) { }

            @Override public void onDone(String utteranceId) {
                finish(false);
            }

            @Override public void onError(String utteranceId) {
                finish(true);
            }
        });
    }

    /** URI {@code tts:clave#texto}: lleva la clave del archivo y el texto que se dice. */
    static Uri uriFor(String key, String spoken) {
        return Uri.fromParts("tts", key, spoken);
    }

    /**
     * El archivo de audio de la URI; lo sintetiza si aún no está. Corre en el hilo de carga del
     * reproductor: espera al motor con tope, y si falla o no responde lanza IOException para que
     * el reproductor dé error en vez de quedarse colgado.
     */
    synchronized File fileFor(Uri uri) throws IOException {
        // For tts:c204#text the key is "c204" and the cached file is voz/c204.wav.
        String key = uri.getSchemeSpecificPart();
        File file = new File(dir, key + ".wav");
        // A cached file is returned without touching the engine, so replaying an item never waits
        // on synthesis, even if the engine failed to start.
        if (file.exists()) return file;

        if (!await(initialized, INIT_TIMEOUT_S)) throw new IOException("El motor de voz no responde");
        if (initStatus != TextToSpeech.SUCCESS) throw new IOException("Motor de voz no disponible");
        // mkdirs only runs, and can only fail, when the folder is absent.
        if (!dir.exists() && !dir.mkdirs()) throw new IOException("Sin caché para la voz");

        // Se escribe aparte y se renombra al terminar: un archivo a medias nunca cuenta como hecho.
        File part = new File(dir, key + ".part");
        // The language is set to Spanish (Spain) before every synthesis.
        engine.setLanguage(new Locale("es", "ES"));
        CountDownLatch done = new CountDownLatch(1);
        // The latch is published before synthesizeToFile starts, so an onDone that arrives quickly
        // still finds it.
        utterance = done;
        utteranceFailed = false;
        if (engine.synthesizeToFile(uri.getFragment(), new Bundle(), part, key) != TextToSpeech.SUCCESS) {
            throw new IOException("El motor de voz rechazó el texto " + key);
        }
        // Waits at most 120 s for the listener and throws on timeout.
        if (!await(done, SYNTHESIS_TIMEOUT_S)) throw new IOException("La síntesis de " + key + " no termina");
        // The .part file becomes the cached file only after a reported success and a successful
        // rename. Otherwise it is deleted, so the next call for this key synthesizes again.
        if (utteranceFailed || !part.renameTo(file)) {
            part.delete();
            throw new IOException("La síntesis de " + key + " falló");
        }
        return file;
    }

    void shutdown() {
        engine.shutdown();
    }

    /**
     * The latch is read once. The failure flag is set before countDown, so the thread waking in
     * fileFor sees it.
     */
    private void finish(boolean failed) {
        CountDownLatch done = utterance;
        if (failed) utteranceFailed = true;
        if (done != null) done.countDown();
    }

    /**
     * An interrupt restores the thread's flag and becomes an IOException, so fileFor's callers
     * deal with a single exception type.
     */
    private static boolean await(CountDownLatch latch, long seconds) throws IOException {
        try {
            return latch.await(seconds, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Síntesis interrumpida", e);
        }
    }
}
