/*
 * Runs the whole app once and prints what each side sees. It starts an API server loaded with
 * stubs/api/sample.json, the playback service and MainActivity. It then drives the plug-in through
 * the web bridge, browses and controls the session as a car would, reads artwork through the
 * ContentResolver, and lists the requests the API received. The fields web, car and player are set
 * inside run and shared by the helpers, so web, carPlays and press only work after run has
 * assigned them. configureSync comes first because it gives the service the API address and token
 * that the car library then reads.
 */
package com.evridex.app.audio;

import static com.evridex.host.AndroidHost.await;
import static com.evridex.host.AndroidHost.pass;
import static com.evridex.host.AndroidHost.waitFor;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaBrowser;
import androidx.media3.session.MediaLibraryService.LibraryParams;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionToken;

import com.evridex.api.ApiServer;
import com.evridex.app.MainActivity;
import com.evridex.host.AndroidHost;
import com.evridex.host.WebApp;
import com.getcapacitor.JSObject;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Ejemplo, no test: arranca la app como lo hacen sus anfitriones y hace su parte. Android
 * (Robolectric, con las piezas del dispositivo de stubs/com/evridex/host) crea el servicio y la
 * actividad; la web llama al plug-in por el puente real de Capacitor; el coche navega y maneja la
 * sesión con un MediaBrowser. El servidor es el sustituto de la API con los datos de ejemplo. Se
 * ejecuta con {@code mvn -B test -Pexample}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * The same token is given to ApiServer.start and to configureSync, so the server accepts the
     * requests the app makes once linked; AppTest shows a different token turning library calls
     * into ERROR_IO.
     */
    private static final String TOKEN = "token-de-ejemplo";
    private WebApp web;
    private MediaBrowser car;
    private Player player;

    @Test
    public void run() throws Exception {
        // Port 0 is passed instead of a fixed port, so every later URL is built from api.url()
        // rather than written out.
        ApiServer api = ApiServer.start(0, TOKEN, new File("stubs/api/sample.json"));
        Application app = RuntimeEnvironment.getApplication();

        // Android: arranca el servicio y la app (con su WebView); el motor de voz avisa de que está listo.
        ServiceController<PlaybackService> service = AndroidHost.startService(PlaybackService.class);
        AndroidHost.startVoice();
        WebApp.install();
        web = WebApp.of(Robolectric.buildActivity(MainActivity.class).setup().get());
        // onGetSession(null) returns the session whose player both the web calls and the car
        // commands end up driving; it is read directly so the example can wait on real playback
        // state.
        player = service.get().onGetSession(null).getPlayer();

        title("La web, por el puente de Capacitor");
        // Every "state" event the plug-in emits is printed as it arrives, trimmed by brief, so the
        // output interleaves events with call results.
        web.listen("EvridexAudio", "state", state ->
                System.out.println("  evento state: " + brief(state)));
        // The JSON uses unquoted keys and single quotes; JSObject extends org.json's JSONObject,
        // whose parser accepts that relaxed form.
        web("configureSync", "{apiUrl:'" + api.url() + "',token:'" + TOKEN + "'}");
        // Builds the items for 101, 102 and 104, each pointing at /audio/<id>.wav on the server;
        // the comma is added only once the builder is non-empty. For 101 that gives
        // {id:'101',title:'Episodio 101',url:'<api>/audio/101.wav'}.
        StringBuilder items = new StringBuilder();
        for (String id : new String[] {"101", "102", "104"}) {
            items.append(items.length() > 0 ? "," : "").append("{id:'").append(id).append("',title:'Episodio ")
                    .append(id).append("',url:'").append(api.url()).append("/audio/").append(id).append(".wav'}");
        }
        // With autoplay true no play call is made; the next line only waits for the player to
        // start on index 0.
        web("setQueue", "{items:[" + items + "],startIndex:0,autoplay:true,speed:1}");
        waitFor(player::isPlaying);
        web("getState", "{}");
        web("next", "{}");
        // Como en un teléfono, se salta dentro del episodio cuando ya está listo.
        waitFor(() -> player.getCurrentMediaItemIndex() == 1 && player.isPlaying());
        // 60000 ms is one minute into the second episode. Then come a speed of 1.5 and a 900000 ms
        // (15 minute) sleep timer, and the pause leaves the player paused for the car section.
        web("seekTo", "{positionMs:60000}");
        web("setSpeed", "{speed:1.5}");
        web("setSleepTimer", "{ms:900000}");
        web("pause", "{}");

        title("El coche, con un MediaBrowser");
        SessionToken token = new SessionToken(app, new ComponentName(app, PlaybackService.class));
        // The listener only prints: onSearchResultChanged reports how many results a search found,
        // and onChildrenChanged reports parents the service marks as changed. await blocks until
        // buildAsync has connected the browser.
        car = await(new MediaBrowser.Builder(app, token).setListener(new MediaBrowser.Listener() {
            @Override public void onSearchResultChanged(MediaBrowser b, String query, int count, LibraryParams p) {
                System.out.println("  búsqueda «" + query + "»: " + count + " resultados");
            }

            @Override public void onChildrenChanged(MediaBrowser b, String parentId, int count, LibraryParams p) {
                System.out.println("  lista cambiada: " + parentId);
            }
        }).buildAsync());
        System.out.println("raíz: " + await(car.getLibraryRoot(null)).value.mediaMetadata.title);
        // Android Auto se suscribe a las listas que muestra.
        await(car.subscribe("para_ti", null));
        await(car.subscribe("noticias", null));
        // Walks the root, each tab and one feed, "fuente:1", asking for page 0 with up to 100
        // children per parent.
        for (String parent : new String[] {"raiz", "para_ti", "cola", "podcasts", "noticias", "fuente:1"}) {
            System.out.println(parent + ":");
            for (MediaItem item : await(car.getChildren(parent, 0, 100, null)).value) print(item);
        }
        // search only starts the query. The 300 ms pass gives onSearchResultChanged time to print
        // before getSearchResult fetches the results under the same query string.
        await(car.search("historia", null));
        pass(Duration.ofMillis(300));
        System.out.println("resultados de «historia»:");
        for (MediaItem item : await(car.getSearchResult("historia", 0, 100, null)).value) print(item);

        // A bare media id is enough: the service expands it into a whole queue, printed by
        // carPlays, and the line after shows where playback starts.
        carPlays("episodio elegido 102", new MediaItem.Builder().setMediaId("102").build());
        System.out.println("  empieza en " + player.getCurrentPosition() / 1000 + " s");
        // Each press prints the current item and speed afterwards, so the DONE press shows
        // playback moving on to the next episode.
        press(PlaybackService.CMD_SAVE);
        press(PlaybackService.CMD_SPEED);
        press(PlaybackService.CMD_DONE);
        // A "boletin:" media id plays a news bulletin whose items are spoken text with tts: URIs.
        carPlays("boletín de Economía", new MediaItem.Builder().setMediaId("boletin:economia").build());
        for (String news : new String[] {"noticia:204", "noticia:205"}) {
            // Jumps to the start of the news item with this media id in the current queue; if the
            // id is not there, no seek happens.
            for (int i = 0; i < player.getMediaItemCount(); i++) {
                if (player.getMediaItemAt(i).mediaId.equals(news)) player.seekTo(i, 0);
            }
            // El resumen se dice con la clave "n<id>"; al leerla completa la clave cambia.
            String summaryKey = "n" + AutoLibrary.contentId(news);
            // The wait ends once the current item's key no longer equals the summary key. The
            // fragment printed is the text now being spoken.
            press(PlaybackService.CMD_FULL);
            waitFor(() -> !summaryKey.equals(player.getCurrentMediaItem().localConfiguration.uri.getSchemeSpecificPart()));
            System.out.println("  " + news + " suena: " + player.getCurrentMediaItem().localConfiguration.uri.getFragment());
        }

        title("Carátula por el ContentResolver");
        // uriFor wraps the image URL in a provider URI. Opening it makes the provider fetch and
        // cache the image, and getStatSize reports the cached size; try-with-resources closes the
        // descriptor.
        try (ParcelFileDescriptor image = app.getContentResolver().openFileDescriptor(
                ArtworkProvider.uriFor(app, api.url() + "/img/historia.png"), "r")) {
            System.out.println(api.url() + "/img/historia.png: " + image.getStatSize() + " bytes en caché");
        }

        // Three seconds of looper time let pending progress and state updates reach the server
        // before its request log is printed.
        pass(Duration.ofSeconds(3));
        title("Lo que recibió la API");
        for (String request : api.received()) System.out.println("  " + request);
        // The service is destroyed before the server stops.
        service.destroy();
        api.stop();
    }

    /**
     * Calls a plug-in method and prints the resolved state. A rejected call surfaces from await as
     * an ExecutionException, and its cause's message is printed instead of thrown so the example
     * keeps going.
     */
    private void web(String method, String json) throws Exception {
        try {
            System.out.println("web " + method + " " + json + " → "
                    + brief(await(web.call("EvridexAudio", method, new JSObject(json)))));
        } catch (ExecutionException rejected) {
            System.out.println("web " + method + " rechazado: " + rejected.getCause().getMessage());
        }
    }

    /**
     * The current item is recorded first. The car then sends a one-item list at index 0 with
     * C.TIME_UNSET, leaving the start position to the service. The wait compares item references,
     * so it ends only when the service has put a new item in place and is playing.
     */
    private void carPlays(String what, MediaItem item) throws Exception {
        MediaItem before = player.getCurrentMediaItem();
        car.setMediaItems(List.of(item), 0, C.TIME_UNSET);
        car.prepare();
        car.play();
        waitFor(() -> player.isPlaying() && player.getCurrentMediaItem() != before);
        System.out.println("coche reproduce " + what + ":");
        for (int i = 0; i < player.getMediaItemCount(); i++) print(player.getMediaItemAt(i));
    }

    /**
     * The 300 ms passes before and after let the command and the button update settle, so the
     * printed button list reflects the command; disabled buttons are marked "(desactivado)".
     */
    private void press(String command) throws Exception {
        pass(Duration.ofMillis(300));
        await(car.sendCustomCommand(new SessionCommand(command, Bundle.EMPTY), Bundle.EMPTY));
        pass(Duration.ofMillis(300));
        StringBuilder buttons = new StringBuilder();
        for (CommandButton button : car.getMediaButtonPreferences()) buttons.append(" [").append(button.displayName).append(button.isEnabled ? "]" : " (desactivado)]");
        System.out.println("  botón " + command + " → suena " + player.getCurrentMediaItem().mediaId
                + " a x" + player.getPlaybackParameters().speed + ";" + buttons);
    }

    /**
     * Removes "log" from the given object itself, so the caller's object loses it too, then
     * serialises the rest.
     */
    private static String brief(JSObject state) {
        state.remove("log");
        return state.toString();
    }

    /**
     * The subtitle is printed when present, and the artist only when there is no subtitle, so at
     * most one extra field follows the title.
     */
    private static void print(MediaItem item) {
        System.out.println("  " + item.mediaId + " · " + item.mediaMetadata.title
                + (item.mediaMetadata.subtitle != null ? " · " + item.mediaMetadata.subtitle : "")
                + (item.mediaMetadata.artist != null && item.mediaMetadata.subtitle == null ? " · " + item.mediaMetadata.artist : ""));
    }

    private static void title(String text) {
        System.out.println("\n== " + text + " ==");
    }

}
