/*
 * A background audio service that publishes a browse tree and search results to media controllers
 * such as Android Auto, turns the chosen items into playable queues and plays them on one
 * ExoPlayer. onCreate builds the player, its listener and the library session, in that order;
 * LibraryCallback then answers browse, search, queue and custom-button requests. Lookups run on
 * the two-thread io pool, and any result that changes state is posted back through the main-looper
 * handler. The current id, the saved flag and the full-reading flag drive which buttons are shown,
 * so each change to them is followed by updateButtons. Progress is reported through ProgressSync
 * on item transitions, on pauses, every 30 s of playback and when the queue ends.
 */
package com.evridex.app.audio;

import static com.google.common.util.concurrent.Futures.immediateFuture;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.session.CommandButton;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionError;
import androidx.media3.session.SessionResult;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Reproductor sin interfaz: sirve la biblioteca a Android Auto como árbol de
 * navegación, reproduce las pistas con ExoPlayer y envía el progreso.
 *
 * La resolución de las pistas corre en un ejecutor aparte; el reproductor
 * solo administra la cola y el tiempo.
 */
public class PlaybackService extends MediaLibraryService {

    /** Cada cuánto se envía la posición mientras suena. */
    private static final long SYNC_EVERY_MS = 30_000;

    /**
     * Null until onCreate assigns it and again after onDestroy, which is why every posted runnable
     * checks it before use.
     */
    private MediaLibrarySession session;
    /**
     * Delayed work (sync, sleep timer, list refresh) and every result coming back from io is
     * posted here, so the player and the fields below are touched on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Two worker threads for library lookups, searches and full-article loads; shut down in
     * onDestroy.
     */
    private final ListeningExecutorService io =
            MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));
    private AutoLibrary library;
    /** Id del elemento cargado. */
    private String currentId;
    /** Si la noticia cargada ya se está leyendo completa. */
    private boolean readingFull;
    /** Genera el audio de las URIs {@code tts:}. */
    private Speech speech;

    /**
     * Tells subscribed browsers that both the FOR_YOU and NEWS lists changed, passing
     * Integer.MAX_VALUE as the item count and no params, so they reload those lists.
     */
    private final Runnable listsChanged = () -> {
        if (session != null) {
            session.notifyChildrenChanged(AutoLibrary.FOR_YOU, Integer.MAX_VALUE, null);
            session.notifyChildrenChanged(AutoLibrary.NEWS, Integer.MAX_VALUE, null);
        }
    };

    /** Marca la noticia como leída. El aviso de listas cambiadas se pospone:
     * si se leen varias seguidas, las listas cambian una sola vez. */
    private void markNewsRead(String mediaId) {
        // The read mark is stored against the content id derived from the media id, not the media
        // id itself.
        ProgressSync.setRead(AutoLibrary.contentId(mediaId));
        // Removing before reposting debounces the refresh: three news items marked read one second
        // apart give a single notification three seconds after the last one.
        handler.removeCallbacks(listsChanged);
        handler.postDelayed(listsChanged, 3_000);
    }

    /** Pausa del temporizador de sueño. */
    private final Runnable sleep = () -> {
        // The player is looked up when the timer fires rather than captured, so a session released
        // in the meantime just makes this a no-op.
        Player player = session != null ? session.getPlayer() : null;
        if (player != null) {
            PlaybackLog.add("temporizador: pausa");
            player.pause();
        }
    };

    /**
     * Reschedules itself only while the player is playing, so the chain ends by itself once
     * playback stops; onIsPlayingChanged starts a new one, and the finished flag sent here is
     * always false.
     */
    private final Runnable periodicSync = new Runnable() {
        @Override public void run() {
            Player player = session != null ? session.getPlayer() : null;
            if (player != null && player.isPlaying()) {
                ProgressSync.send(idOf(player), player.getCurrentPosition(), false);
                handler.postDelayed(this, SYNC_EVERY_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        // NativeApi, the library and speech must exist before the data-source lambda below and the
        // session callbacks can use them.
        super.onCreate();
        NativeApi.load(this);
        library = new AutoLibrary(this);
        speech = new Speech(this);

        // Las URIs tts: se resuelven al archivo de voz que genera Speech.
        ResolvingDataSource.Factory dataSources = new ResolvingDataSource.Factory(
                new DefaultDataSource.Factory(this), spec ->
                "tts".equals(spec.uri.getScheme())
                        ? spec.withUri(Uri.fromFile(speech.fileFor(spec.uri)))
                        : spec);

        // Constant-bitrate seeking lets the player seek in files that carry no seek index by
        // estimating byte offsets from the bitrate.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setConstantBitrateSeekingAlwaysEnabled(true);

        // Audio focus is handled by the player (the true argument), unplugging headphones pauses
        // playback, and the network wake mode keeps CPU and Wi-Fi awake while streaming; the 10 s
        // and 30 s increments match the labels of the back and forward buttons.
        ExoPlayer player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSources, extractors))
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build(), true)
                .setHandleAudioBecomingNoisy(true)
                .setWakeMode(C.WAKE_MODE_NETWORK)
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(30_000)
                .build();

        player.addListener(new Player.Listener() {
            // At this point currentId still holds the item being left, so everything before the
            // reassignment below acts on the previous item.
            @Override public void onMediaItemTransition(MediaItem item, int reason) {
                PlaybackLog.transition(item, reason);
                // Only an automatic advance marks the previous item finished, sending position 0
                // with the finished flag; a user skip sends nothing here.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                    // Paso automático a la siguiente: la anterior se da por terminada.
                    ProgressSync.send(currentId, 0, true);
                }
                // A news item counts as read when left for any reason except a playlist change, so
                // skipping it by hand also marks it read.
                if (AutoLibrary.isNews(currentId)
                        && reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) {
                    markNewsRead(currentId);
                }

                String previousId = currentId;
                currentId = item != null ? item.mediaId : null;
                // A transition that keeps the same id leaves readingFull as it is; a different id
                // or a null item resets it.
                if (currentId == null || !currentId.equals(previousId)) {
                    readingFull = false;
                }
                // Resets the saved flag and rebuilds the buttons at once, then looks up the real
                // value in the background.
                refreshSaved(currentId);

                // El punto de inicio viaja en los extras del elemento.
                Bundle extras = item != null ? item.mediaMetadata.extras : null;
                // The start point is honoured only on automatic advances: an item whose extras
                // hold 95,000 is sought to 95 s when reached by playing through, while items
                // started in other ways keep the position their caller chose.
                long startMs = extras != null ? extras.getLong(EXTRA_START_MS, 0) : 0;
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO && startMs > 0) {
                    player.seekTo(startMs);
                }
            }

            @Override public void onIsPlayingChanged(boolean isPlaying) {
                // Clearing first keeps at most one periodic chain scheduled however often this
                // flips.
                handler.removeCallbacks(periodicSync);
                if (isPlaying) {
                    handler.postDelayed(periodicSync, SYNC_EVERY_MS);
                } else if (player.getPlaybackState() != Player.STATE_ENDED) {
                    // Al parar se envía la posición; cerca del final cuenta como terminado.
                    long position = player.getCurrentPosition(), duration = player.getDuration();
                    // Example: duration 1,800,000 and position 1,780,000 leave 20,000 ms, so the
                    // duration is sent as finished; at position 1,700,000 the raw position is
                    // sent. An unknown duration is negative, which the duration > 0 check
                    // excludes.
                    boolean nearEnd = duration > 0 && duration - position < 30_000;
                    ProgressSync.send(idOf(player), nearEnd ? duration : position, nearEnd);
                }
            }

            // The end-of-item pause set by the sleep timer applies to one item only, so it is
            // switched off as soon as it has taken effect.
            @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // La pausa al final del episodio del temporizador es de un solo uso.
                if (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_END_OF_MEDIA_ITEM) {
                    player.setPauseAtEndOfMediaItems(false);
                    PlaybackLog.add("temporizador: fin del episodio");
                }
            }

            // Rebuilding the buttons here keeps the speed icon in step with the actual speed,
            // which is why CMD_SPEED does not update them itself.
            @Override public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                updateButtons();
            }

            // Errors are only logged; the player is left as it is.
            @Override public void onPlayerError(PlaybackException error) {
                PlaybackLog.add("error: " + error.getErrorCodeName()
                        + " " + error.getMessage());
            }

            // Reached when the whole queue has played out, so the last item is reported finished
            // at its duration and, if it is news, marked read.
            @Override public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) {
                    PlaybackLog.add("cola terminada");
                    ProgressSync.send(idOf(player), player.getDuration(), true);
                    if (AutoLibrary.isNews(idOf(player))) markNewsRead(idOf(player));
                }
            }
        });

        // The callback holds the same player; the first buttons are built while currentId is still
        // null, so they are the episode set.
        session = new MediaLibrarySession.Builder(this, player, new LibraryCallback(player))
                .setMediaButtonPreferences(buttons(player))
                .build();
        PlaybackLog.add("servicio creado");
    }

    /** Velocidades que recorre el botón, con el icono de cada una. */
    private static final float[] SPEEDS = {1f, 1.2f, 1.5f, 1.8f, 2f};
    /**
     * Must keep the same length and order as SPEEDS, since the index from speedIndex selects from
     * both arrays.
     */
    private static final int[] SPEED_ICONS = {
            CommandButton.ICON_PLAYBACK_SPEED_1_0, CommandButton.ICON_PLAYBACK_SPEED_1_2,
            CommandButton.ICON_PLAYBACK_SPEED_1_5, CommandButton.ICON_PLAYBACK_SPEED_1_8,
            CommandButton.ICON_PLAYBACK_SPEED_2_0};
    /**
     * Custom action names; each is registered in onConnect and handled in onCustomCommand.
     * CMD_SLEEP has no button and takes "ms" and "endOfItem" arguments from the controller.
     */
    static final String CMD_SLEEP = "evridex.sleep";
    static final String CMD_SAVE = "evridex.guardar";
    static final String CMD_DONE = "evridex.hecho";
    static final String CMD_SPEED = "evridex.velocidad";
    static final String CMD_BACK = "evridex.atras";
    static final String CMD_FORWARD = "evridex.adelante";
    static final String CMD_FULL = "evridex.completa";
    /**
     * Key read from an item's metadata extras when the player advances to it automatically.
     */
    static final String EXTRA_START_MS = "evridex.startMs";
    /** Si el elemento actual está en guardados. */
    private boolean currentSaved;

    /** Las noticias añaden «Leer completa» y el botón de guardar delante de
     * los botones de episodio. */
    private List<CommandButton> buttons(Player player) {
        // For news the order is Read full, Save, then back, forward, done and speed; Read full is
        // disabled while the full article is playing.
        if (AutoLibrary.isNews(currentId)) {
            List<CommandButton> buttons = new ArrayList<>();
            buttons.add(new CommandButton.Builder(CommandButton.ICON_FEED)
                    .setSessionCommand(new SessionCommand(CMD_FULL, Bundle.EMPTY))
                    .setDisplayName("Leer completa")
                    .setEnabled(!readingFull)
                    .setSlots(CommandButton.SLOT_OVERFLOW).build());
            buttons.add(saveButton());
            // El botón de guardar ya va arriba; se quita el repetido.
            for (CommandButton button : episodeButtons(player)) {
                // Matching is by custom action; a button with no session command is always kept.
                if (button.sessionCommand == null
                        || !CMD_SAVE.equals(button.sessionCommand.customAction)) {
                    buttons.add(button);
                }
            }
            return buttons;
        }
        return episodeButtons(player);
    }

    private CommandButton saveButton() {
        // The icon and label show the current saved state, while the command itself toggles it.
        return new CommandButton.Builder(currentSaved
                ? CommandButton.ICON_BOOKMARK_FILLED : CommandButton.ICON_BOOKMARK_UNFILLED)
                .setSessionCommand(new SessionCommand(CMD_SAVE, Bundle.EMPTY))
                .setDisplayName(currentSaved ? "Quitar de guardados" : "Guardar")
                .setSlots(CommandButton.SLOT_OVERFLOW).build();
    }

    /**
     * Order is back 10 s, forward 30 s, save, done, speed; every button goes to the overflow slot.
     */
    private List<CommandButton> episodeButtons(Player player) {
        // The speed icon comes from the listed speed closest to the actual one.
        int speed = speedIndex(player.getPlaybackParameters().speed);
        List<CommandButton> buttons = new ArrayList<>();
        buttons.add(new CommandButton.Builder(CommandButton.ICON_SKIP_BACK_10)
                .setSessionCommand(new SessionCommand(CMD_BACK, Bundle.EMPTY))
                .setDisplayName("Atrás 10 s")
                .setSlots(CommandButton.SLOT_OVERFLOW).build());
        buttons.add(new CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD_30)
                .setSessionCommand(new SessionCommand(CMD_FORWARD, Bundle.EMPTY))
                .setDisplayName("Adelante 30 s")
                .setSlots(CommandButton.SLOT_OVERFLOW).build());
        buttons.add(saveButton());
        buttons.add(new CommandButton.Builder(CommandButton.ICON_CHECK_CIRCLE_UNFILLED)
                .setSessionCommand(new SessionCommand(CMD_DONE, Bundle.EMPTY))
                .setDisplayName("Escuchado y siguiente")
                .setSlots(CommandButton.SLOT_OVERFLOW).build());
        buttons.add(new CommandButton.Builder(SPEED_ICONS[speed])
                .setSessionCommand(new SessionCommand(CMD_SPEED, Bundle.EMPTY))
                .setDisplayName("Velocidad")
                .setSlots(CommandButton.SLOT_OVERFLOW).build());
        return buttons;
    }

    private void updateButtons() {
        // Does nothing while session is null, so calls made before onCreate assigns it or after
        // onDestroy are ignored.
        if (session != null) {
            session.setMediaButtonPreferences(buttons(session.getPlayer()));
        }
    }

    /**
     * Returns the index of the nearest listed speed; on a tie the lower index wins because of the
     * strict comparison. Example: 1.25 is 0.05 from 1.2 and 0.25 from 1.5, so it gives 1; a speed
     * of 0.8 gives 0.
     */
    private static int speedIndex(float speed) {
        int best = 0;
        for (int i = 1; i < SPEEDS.length; i++) {
            if (Math.abs(SPEEDS[i] - speed) < Math.abs(SPEEDS[best] - speed)) best = i;
        }
        return best;
    }

    /** Cambia la noticia por el artículo entero. Se reemplaza en su sitio: la
     * cola sigue detrás. */
    private void readFull(ExoPlayer player) {
        MediaItem current = player.getCurrentMediaItem();
        // Returns early without a current item, for non-news items, and when the full article is
        // already playing.
        if (current == null || !AutoLibrary.isNews(current.mediaId) || readingFull) return;

        // The flag is set and the button disabled before loading starts, so repeated presses
        // during the load are ignored.
        readingFull = true;
        updateButtons();
        String mediaId = current.mediaId;
        player.pause();
        PlaybackLog.add("artículo completo: cargando " + mediaId);
        io.execute(() -> {
            MediaItem full = library.fullNewsTrack(current);
            // The loaded item is applied only if the same news item is still current when the
            // result reaches the main thread; otherwise it is discarded.
            handler.post(() -> {
                MediaItem now = player.getCurrentMediaItem();
                if (now != null && mediaId.equals(now.mediaId)) {
                    // Replacing at the current index keeps the rest of the queue behind it, and
                    // the seek restarts the new item from zero.
                    player.replaceMediaItem(player.getCurrentMediaItemIndex(), full);
                    player.seekTo(player.getCurrentMediaItemIndex(), 0);
                    player.play();
                }
            });
        });
    }

    /** Consulta si el elemento está guardado fuera del hilo principal, y
     * descarta la respuesta si ya cambió la pista mientras tanto. */
    private void refreshSaved(String mediaId) {
        // The button shows unsaved until the answer arrives; with no content id or no linked core
        // it stays unsaved.
        currentSaved = false;
        updateButtons();
        String contentId = AutoLibrary.contentId(mediaId);
        if (contentId == null || !NativeApi.isReady()) return;
        io.execute(() -> {
            try {
                JSONObject episode = library.find(contentId);
                JSONObject state = episode != null
                        ? episode.optJSONObject("estado") : null;
                boolean saved = state != null && state.optBoolean("guardado", false);
                handler.post(() -> {
                    // Compared on the main thread against the current id, so an answer for an item
                    // already left is dropped.
                    if (mediaId.equals(currentId)) {
                        currentSaved = saved;
                        updateButtons();
                    }
                });
            } catch (Exception ignored) { }
        });
    }

    /** Programa la pausa del temporizador: tras un tiempo o al final del episodio. */
    private void setSleep(ExoPlayer player, long delayMs, boolean endOfItem) {
        // Each call replaces the previous timer and end-of-item setting; a delay of zero or less
        // schedules nothing, and both can be active together.
        handler.removeCallbacks(sleep);
        player.setPauseAtEndOfMediaItems(endOfItem);
        if (delayMs > 0) handler.postDelayed(sleep, delayMs);
        // The minutes use integer division, so 90,000 ms logs as 1 min; when endOfItem is set the
        // log names only that mode, even if a delay was also set.
        PlaybackLog.add("temporizador: " + (endOfItem ? "fin del episodio"
                : delayMs > 0 ? delayMs / 60_000 + " min" : "quitado"));
    }

    /**
     * Keeps the ExoPlayer type, not just Player, because readFull and setSleep need ExoPlayer
     * methods.
     */
    private final class LibraryCallback implements MediaLibrarySession.Callback {
        private final ExoPlayer player;

        LibraryCallback(ExoPlayer player) { this.player = player; }

        @Override
        public MediaSession.ConnectionResult onConnect(MediaSession session,
                                                       MediaSession.ControllerInfo controller) {
            // Every controller is accepted with the default session and library commands plus all
            // seven custom actions.
            SessionCommands commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                    .buildUpon()
                    .add(new SessionCommand(CMD_SLEEP, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_SAVE, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_DONE, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_SPEED, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_BACK, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_FORWARD, Bundle.EMPTY))
                    .add(new SessionCommand(CMD_FULL, Bundle.EMPTY))
                    .build();
            return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(commands)
                    .build();
        }

        @Override
        public ListenableFuture<SessionResult> onCustomCommand(
                MediaSession session, MediaSession.ControllerInfo controller,
                SessionCommand command, Bundle args) {
            // Read from the player at the moment of the command; this local hides the field of the
            // same name inside the method.
            String currentId = idOf(player);
            switch (command.customAction) {
                case CMD_SPEED:
                    // Los botones se actualizan al cambiar los parámetros de reproducción.
                    player.setPlaybackSpeed(SPEEDS[(speedIndex(player.getPlaybackParameters().speed) + 1) % SPEEDS.length]);
                    break;
                case CMD_SLEEP:
                    // Missing arguments default to 0 and false, which clears the timer.
                    setSleep(player, args.getLong("ms", 0),
                            args.getBoolean("endOfItem", false));
                    break;
                case CMD_SAVE:
                    // The flag is flipped and sent at once, without waiting for a reply from the
                    // library.
                    currentSaved = !currentSaved;
                    ProgressSync.setSaved(AutoLibrary.contentId(currentId), currentSaved);
                    updateButtons();
                    PlaybackLog.add(currentSaved ? "guardado desde el reproductor"
                            : "quitado de guardados");
                    break;
                case CMD_DONE:
                    if (AutoLibrary.isNews(currentId)) {
                        markNewsRead(currentId);
                    } else {
                        // Taking the larger of duration and position still sends a usable value
                        // when the duration is unknown and therefore negative.
                        ProgressSync.send(currentId, Math.max(player.getDuration(),
                                player.getCurrentPosition()), true);
                    }
                    PlaybackLog.add("escuchado y siguiente");
                    // At the end of the queue the player pauses instead of advancing.
                    if (player.hasNextMediaItem()) player.seekToNextMediaItem();
                    else player.pause();
                    break;
                case CMD_BACK:
                    player.seekBack();
                    break;
                case CMD_FORWARD:
                    player.seekForward();
                    break;
                case CMD_FULL:
                    readFull(player);
                    break;
                default:
                    // Unknown actions go to the default implementation.
                    return MediaLibrarySession.Callback.super.onCustomCommand(session, controller, command, args);
            }
            // Success is reported right away, even for commands whose work continues in the
            // background, such as Read full.
            return immediateFuture(new SessionResult(SessionResult.RESULT_SUCCESS));
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                LibraryParams params) {
            return immediateFuture(LibraryResult.ofItem(library.root(), params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                String parentId, int page, int pageSize, LibraryParams params) {
            // The root tabs are served even when the core is not linked; every other list needs a
            // link.
            if (AutoLibrary.ROOT.equals(parentId)) {
                return immediateFuture(LibraryResult.ofItemList(library.tabs(), params));
            }
            if (!NativeApi.isReady()) {
                return immediateFuture(LibraryResult.ofError(notLinked()));
            }
            // The page size is ignored and page 0 carries the whole list, so later pages are
            // empty.
            if (page > 0) {
                // Todo se entrega en la primera página.
                return immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            }
            return io.submit(() -> {
                try {
                    // A loading failure is logged and returned as an I/O error with a message the
                    // user can read.
                    return LibraryResult.ofItemList(library.children(parentId), params);
                } catch (Exception e) {
                    PlaybackLog.add("auto: lista " + parentId + " sin cargar: " + e.getMessage());
                    return LibraryResult.ofError(new SessionError(SessionError.ERROR_IO,
                            "No se ha podido conectar con Evridex"));
                }
            });
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetItem(
                MediaLibrarySession session, MediaSession.ControllerInfo browser, String mediaId) {
            // The tabs too, as folders: a browser subscribes to a list only once it is found.
            for (MediaItem tab : library.tabs()) {
                // Tabs are answered on the calling thread; anything else is looked up on io,
                // giving BAD_VALUE when nothing playable is found and IO when the lookup throws.
                if (tab.mediaId.equals(mediaId)) return immediateFuture(LibraryResult.ofItem(tab, null));
            }
            return io.submit(() -> {
                try {
                    JSONObject episode = library.find(mediaId);
                    MediaItem item = episode != null ? library.playable(episode) : null;
                    return item != null ? LibraryResult.ofItem(item, null)
                            : LibraryResult.ofError(SessionError.ERROR_BAD_VALUE);
                } catch (Exception e) {
                    return LibraryResult.ofError(SessionError.ERROR_IO);
                }
            });
        }

        @Override
        public ListenableFuture<LibraryResult<Void>> onSearch(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                String query, LibraryParams params) {
            if (!NativeApi.isReady()) {
                return immediateFuture(LibraryResult.ofError(notLinked()));
            }
            return io.submit(() -> {
                // A failed search still notifies the browser, with a count of 0.
                int count = 0;
                try {
                    count = library.search(query).size();
                } catch (Exception ignored) { }
                // The browser then calls onGetSearchResult, which runs the search again to get the
                // items.
                session.notifySearchResultChanged(browser, query, count, params);
                return LibraryResult.ofVoid();
            });
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetSearchResult(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                String query, int page, int pageSize, LibraryParams params) {
            // Same paging as onGetChildren: page 0 holds every result and later pages are empty.
            if (page > 0) {
                return immediateFuture(LibraryResult.ofItemList(ImmutableList.of(), params));
            }
            return io.submit(() -> {
                List<MediaItem> items = new ArrayList<>();
                try {
                    for (JSONObject episode : library.search(query)) {
                        MediaItem item = library.playable(episode);
                        // Results that cannot be made playable are dropped rather than failing the
                        // request.
                        if (item != null) items.add(item);
                    }
                } catch (Exception e) {
                    return LibraryResult.ofError(SessionError.ERROR_IO);
                }
                return LibraryResult.ofItemList(items, params);
            });
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession session, MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            // Los elementos sin configuración local llegan de la navegación o
            // de una búsqueda y hay que resolverlos a una cola.
            if (complete(mediaItems)) {
                // Items that already carry a local configuration are played as given, with the
                // caller's start index and position.
                return immediateFuture(new MediaSession.MediaItemsWithStartPosition(
                        mediaItems, startIndex, startPositionMs));
            }
            return io.submit(() -> fromAuto(mediaItems, startIndex));
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session, MediaSession.ControllerInfo controller,
                List<MediaItem> mediaItems) {
            // Items with a local configuration are kept and the rest are looked up; those that
            // cannot be resolved are dropped, and the order is preserved.
            if (complete(mediaItems)) return immediateFuture(mediaItems);
            return io.submit(() -> {
                List<MediaItem> resolved = new ArrayList<>();
                for (MediaItem item : mediaItems) {
                    if (item.localConfiguration != null) {
                        resolved.add(item);
                        continue;
                    }
                    JSONObject episode = library.find(item.mediaId);
                    MediaItem playable = episode != null ? library.playable(episode) : null;
                    if (playable != null) resolved.add(playable);
                }
                return resolved;
            });
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onPlaybackResumption(
                MediaSession session, MediaSession.ControllerInfo controller, boolean recent) {
            // Without a link resumption fails; otherwise it rebuilds the whole saved queue,
            // ignoring the recent flag.
            if (!NativeApi.isReady()) {
                return Futures.immediateFailedFuture(new IllegalStateException("Sin vincular"));
            }
            return io.submit(() -> startWith(library.queue(), null));
        }

        /** Pista sin configuración local: id elegido al navegar, resultado de
         * una búsqueda por voz o una orden genérica como "reproduce". */
        private MediaSession.MediaItemsWithStartPosition fromAuto(
                List<MediaItem> mediaItems, int startIndex) throws Exception {
            // Clamps the start index into range: 5 with three items gives 2, and -1 gives 0.
            int index = Math.max(0, Math.min(startIndex, mediaItems.size() - 1));
            MediaItem chosen = mediaItems.get(index);
            String query = chosen.requestMetadata.searchQuery;
            // A search query, for example from a voice request, takes priority: a matching
            // bulletin first, then the saved queue for a blank query, otherwise the search
            // results.
            if (query != null) {
                List<MediaItem> bulletin = library.bulletinForQuery(query);
                if (bulletin != null) {
                    return bulletinStart(bulletin, "búsqueda «" + query + "»");
                }
                List<JSONObject> queue = query.trim().isEmpty() ? library.queue()
                        : library.search(query);
                PlaybackLog.add("auto: búsqueda «" + query + "», " + queue.size() + " resultados");
                return startWith(queue, null);
            }
            // Ids with the bulletin prefix carry the bulletin slug after it.
            if (chosen.mediaId.startsWith(AutoLibrary.BULLETIN_PREFIX)) {
                String slug = chosen.mediaId.substring(AutoLibrary.BULLETIN_PREFIX.length());
                return bulletinStart(library.bulletin(slug), chosen.mediaId);
            }
            JSONObject episode = library.find(chosen.mediaId);
            // An unknown id throws, which fails the future returned to the controller.
            if (episode == null) throw new IllegalArgumentException("Episodio desconocido: " + chosen.mediaId);
            PlaybackLog.add("auto: elegido " + chosen.mediaId);
            return startWith(library.queue(), episode);
        }

        /** El boletín entra completo y arranca por su primera noticia. */
        private MediaSession.MediaItemsWithStartPosition bulletinStart(
                List<MediaItem> items, String origin) {
            PlaybackLog.add("boletín " + origin + ": " + items.size() + " noticias");
            // An empty bulletin throws; otherwise playback starts at the first news item, from
            // position zero.
            if (items.isEmpty()) throw new IllegalStateException("No hay noticias pendientes");
            return new MediaSession.MediaItemsWithStartPosition(items, 0, 0);
        }

        /** Arma la cola: el episodio pedido primero y después los que le
         * siguen en la lista. Sin episodio, la lista entera. Empieza en el
         * punto guardado del primero. */
        private MediaSession.MediaItemsWithStartPosition startWith(
                List<JSONObject> queue, JSONObject first) {
            List<JSONObject> ordered = new ArrayList<>();
            if (first != null) {
                long firstId = first.optLong("id");
                int at = -1;
                // Without a break, the last entry with a matching id sets the position.
                for (int i = 0; i < queue.size(); i++) {
                    if (queue.get(i).optLong("id") == firstId) at = i;
                }
                ordered.add(first);
                // Example: queue ids [7, 3, 9, 4] with first 9 give [9, 4]; with first 5, which is
                // not in the queue, they give [5, 7, 3, 9, 4].
                List<JSONObject> rest = at >= 0 ? queue.subList(at + 1, queue.size()) : queue;
                for (JSONObject episode : rest) {
                    if (episode.optLong("id") != firstId) ordered.add(episode);
                }
            } else {
                ordered.addAll(queue);
            }

            List<MediaItem> items = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            JSONObject head = null;
            for (JSONObject episode : ordered) {
                // Episodes the library cannot make playable are skipped, so head is the first
                // playable one, which may not be the requested episode.
                MediaItem item = library.playable(episode);
                if (item != null) {
                    if (head == null) head = episode;
                    items.add(item);
                    ids.add(item.mediaId);
                }
            }
            // After this check head is not null, and the items always start at index 0.
            if (items.isEmpty()) throw new IllegalStateException("Nada que reproducir");

            // The queue order is stored only when a specific episode was chosen; resumption and
            // search queues leave it unchanged.
            if (first != null) ProgressSync.setQueue(ids);

            // The saved point of the first playable episode, converted to milliseconds. For
            // example, 95 s gives 95,000 ms.
            long startMs = AutoLibrary.startSeconds(head) * 1000L;
            return new MediaSession.MediaItemsWithStartPosition(items, 0, startMs);
        }
    }

    private static boolean complete(List<MediaItem> items) {
        // Returns true for an empty list, so an empty request is passed through unchanged.
        for (MediaItem item : items) {
            if (item.localConfiguration == null) return false;
        }
        return true;
    }

    /** El núcleo todavía no se ha vinculado con el teléfono. */
    private static SessionError notLinked() {
        // onGetChildren and onSearch return this when the core is not linked.
        return new SessionError(SessionError.ERROR_SESSION_AUTHENTICATION_EXPIRED,
                "Abre Evridex en el móvil una vez para vincularlo");
    }

    private static String idOf(Player player) {
        // Returns null when the player has no current item.
        MediaItem item = player.getCurrentMediaItem();
        return item != null ? item.mediaId : null;
    }

    @Override
    public MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Every controller gets the same session, which is null once onDestroy has run.
        return session;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Con algo para reproducir quedamos vivos; si no, no.
        Player player = session != null ? session.getPlayer() : null;
        // The service stays alive only while there are items and playback is requested; a paused
        // player stops it.
        if (player == null || !player.getPlayWhenReady() || player.getMediaItemCount() == 0) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        // Pending runnables are removed before the player is released so none of them runs against
        // it.
        handler.removeCallbacks(periodicSync);
        handler.removeCallbacks(sleep);
        handler.removeCallbacks(listsChanged);
        io.shutdown();
        speech.shutdown();
        if (session != null) {
            // The player is released before the session that wraps it, and the field is cleared so
            // later calls see null.
            session.getPlayer().release();
            session.release();
            session = null;
        }
        PlaybackLog.add("servicio destruido");
        super.onDestroy();
    }
}
