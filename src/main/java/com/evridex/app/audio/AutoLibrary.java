package com.evridex.app.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.session.MediaConstants;

import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Traduce la biblioteca de Evridex al árbol de navegación que Auto pinta.
 *
 * Cuatro pestañas fijas arriba: para ti, cola, podcasts y noticias.
 */
final class AutoLibrary {

    /**
     * These strings are media ids. children() switches on them, so changing one changes the browse
     * tree's ids.
     */
    static final String ROOT = "raiz";
    static final String QUEUE = "cola";
    static final String PODCASTS = "podcasts";
    static final String NEWS = "noticias";

    /** Entradas propias de la pestaña "Para ti". */
    static final String FOR_YOU = "para_ti";

    /** Prefijo de la entrada reproducible del boletín de una categoría. */
    static final String BULLETIN_PREFIX = "boletin:";

    /** Slug reservado: boletín con todas las fuentes. */
    static final String BULLETIN_ALL = "todas";

    /** Prefijo de las carpetas de un podcast. */
    static final String FEED_PREFIX = "fuente:";

    /** Tope de noticias por boletín. */
    private static final int BULLETIN_MAX = 120;

    /** Prefijo de los ítems de noticia. */
    static final String NEWS_ITEM_PREFIX = "noticia:";

    /** Segundos antes del final con los que un episodio se da por terminado. */
    private static final int DONE_MARGIN_S = 30;

    /** Tope del resumen hablado. */
    private static final int SUMMARY_MAX = 450;

    private final Context context;

    /** Caché de los ítems devueltos por la API, indexados por id. */
    private final Map<String, JSONObject> known = new ConcurrentHashMap<>();

    AutoLibrary(Context context) {
        // The application context is kept so this object does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
    }

    MediaItem root() {
        Bundle extras = new Bundle();
        // Los episodios se pintan como filas; las carpetas, como mosaicos.
        extras.putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE,
            MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM);
        extras.putInt(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
            MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM);
        return folder(ROOT, "Evridex", null, null, extras);
    }

    List<MediaItem> tabs() {
        List<MediaItem> items = new ArrayList<>();
        items.add(folder(FOR_YOU, "Para ti", null, null, null));
        items.add(folder(QUEUE, "Cola", null, null, null));
        items.add(folder(PODCASTS, "Podcasts", null, null, null));
        items.add(folder(NEWS, "Noticias", null, null, null));
        return items;
    }

    List<MediaItem> children(String mediaId) throws Exception {
        switch (mediaId) {
            case ROOT:
                return tabs();
            case FOR_YOU:
                return forYou();
            case QUEUE:
                return episodes(queue(), null);
            case PODCASTS:
                return podcasts();
            case NEWS:
                return newsTab();
            default:
                if (mediaId.startsWith(FEED_PREFIX)) {
                    // Solo se aceptan ids numéricos en la URL.
                    String feedId = mediaId.substring(FEED_PREFIX.length());
                    // A non-numeric feed id gives an empty list and no request is made.
                    if (!feedId.matches("\\d+")) return new ArrayList<>();
                    return episodes(list("/v1/content?type=podcast&feed=" + feedId), null);
                }
                // Unknown ids browse as empty folders rather than raising an error.
                return new ArrayList<>();
        }
    }

    /** "Para ti": tus noticias del día, lo que sigues escuchando y lo nuevo. */
    private List<MediaItem> forYou() throws Exception {
        List<MediaItem> items = new ArrayList<>();

        // 1) Noticias: una sola entrada con el boletín completo.
        JSONArray feeds = NativeApi.get("/v1/feeds").getJSONArray("data");
        // Counts every active news feed. An empty or all-paused list leaves out the bulletin
        // entry.
        int news = newsPending(null, feeds);
        if (news > 0) {
            items.add(bulletinEntry(BULLETIN_ALL, "Tus noticias de hoy", news, "Noticias"));
        }

        // 2) Lo que ya tienes a medias, con encabezado propio.
        items.addAll(episodes(list("/v1/content?type=podcast&state=listening"), "Continuar escuchando"));

        // 3) Lo nuevo, sin repetir lo de arriba.
        List<String> shownIds = new ArrayList<>();
        for (MediaItem item : items) shownIds.add(item.mediaId);
        List<JSONObject> fresh = new ArrayList<>();
        for (JSONObject episode : list("/v1/content?type=podcast&state=pending")) {
            // Only numeric episode ids can collide here. The bulletin entry's "boletin:" id never
            // matches.
            if (shownIds.contains(String.valueOf(episode.optLong("id")))) continue;
            // The limit is checked after the duplicate skip, so skipped duplicates do not use up
            // the 20 slots.
            if (fresh.size() >= 20) break;
            fresh.add(episode);
        }
        items.addAll(episodes(fresh, "Novedades"));
        return items;
    }

    /** Pestaña podcasts: tus fuentes de podcast activas. */
    private List<MediaItem> podcasts() throws Exception {
        JSONArray data = NativeApi.get("/v1/feeds").getJSONArray("data");
        List<MediaItem> folders = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject feed = data.getJSONObject(i);
            if (!"podcast".equals(feed.optString("tipo"))) continue;
            if (feed.optBoolean("pausada", false)) continue;
            int pending = feed.optInt("pendientes", 0);
            folders.add(folder(
                FEED_PREFIX + feed.getLong("id"),
                feed.optString("titulo"),
                pending > 0 ? pending + (pending == 1 ? " pendiente" : " pendientes") : null,
                ArtworkProvider.uriFor(context, stringOrNull(feed, "url_imagen")),
                null
            ));
        }
        return folders;
    }

    /**
     * Pestaña noticias: el boletín con todas las noticias pendientes y, debajo,
     * un boletín por cada tema que tenga pendientes.
     */
    private List<MediaItem> newsTab() throws Exception {
        // Fetched once and reused for the total and for every category count.
        JSONArray feeds = NativeApi.get("/v1/feeds").getJSONArray("data");
        List<MediaItem> items = new ArrayList<>();
        // The total counts every active news feed, tagged or not. A feed with several categories
        // also counts under each one, so the per-topic numbers need not add up to the total.
        int total = newsPending(null, feeds);
        if (total > 0) {
            items.add(bulletinEntry(BULLETIN_ALL, "Todas tus noticias", total, null));
        }

        JSONArray categories = NativeApi.get("/v1/categories").getJSONArray("data");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            int pending = newsPending(category.optString("slug"), feeds);
            if (pending > 0) {
                items.add(bulletinEntry(
                    category.optString("slug"),
                    category.optString("nombre"),
                    pending,
                    "Por tema"
                ));
            }
        }
        return items;
    }

    /** Suma pendientes de las fuentes de noticias de una categoría (null = todas). */
    private static int newsPending(String category, JSONArray feeds) {
        int sum = 0;
        for (int j = 0; j < feeds.length(); j++) {
            JSONObject feed = feeds.optJSONObject(j);
            // Entries that are not objects, non-news feeds and paused feeds add nothing.
            if (feed == null || !"noticias".equals(feed.optString("tipo"))) continue;
            if (feed.optBoolean("pausada", false)) continue;
            if (category != null) {
                // Solo cuentan las fuentes etiquetadas con la categoría.
                JSONArray cats = feed.optJSONArray("categorias");
                boolean tagged = false;
                for (int k = 0; cats != null && k < cats.length(); k++) {
                    if (category.equals(cats.optString(k))) tagged = true;
                }
                if (!tagged) continue;
            }
            sum += feed.optInt("pendientes", 0);
        }
        return sum;
    }

    private static MediaItem bulletinEntry(String slug, String title, int pending, String group) {
        Bundle extras = new Bundle();
        if (group != null) extras.putString(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE, group);
        // Example: 3 pending gives "3 noticias pendientes · en voz".
        String subtitle = pending + (pending == 1 ? " noticia pendiente" : " noticias pendientes") + " · en voz";
        MediaMetadata metadata = new MediaMetadata.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setArtist(subtitle)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PLAYLIST)
            .setExtras(extras)
            .build();
        return new MediaItem.Builder().setMediaId(BULLETIN_PREFIX + slug).setMediaMetadata(metadata).build();
    }

    /** Las noticias pendientes, mezcladas por fuente y listas para oír seguidas. */
    List<MediaItem> bulletin(String slug) throws Exception {
        String path = BULLETIN_ALL.equals(slug)
            ? "/v1/content?type=noticias&state=pending"
            : "/v1/content?type=noticias&state=pending&category="
                + URLEncoder.encode(slug, "UTF-8");

        // Se recorren las páginas hasta agotar el cursor o llegar al tope.
        List<JSONObject> raw = new ArrayList<>();
        String cursor = null;
        do {
            String url = cursor == null ? path
                : path + "&cursor=" + URLEncoder.encode(cursor, "UTF-8");
            JSONObject json = NativeApi.get(url);
            JSONArray data = json.getJSONArray("data");
            // Stops mid-page once 120 items are collected, so the limit holds even when a page
            // would overshoot it.
            for (int i = 0; i < data.length() && raw.size() < BULLETIN_MAX; i++) {
                raw.add(data.getJSONObject(i));
            }
            JSONObject meta = json.optJSONObject("meta");
            // The cursor ends when "meta" is absent or "next_cursor" is JSON null. Either case
            // ends the loop.
            cursor = meta == null || meta.isNull("next_cursor") ? null
                : meta.optString("next_cursor", null);
        } while (cursor != null && raw.size() < BULLETIN_MAX);

        // Mezcla por fuente: nunca más de dos seguidas de la misma si se puede evitar.
        List<MediaItem> items = new ArrayList<>();
        for (JSONObject noticia : mix(raw)) items.add(newsTrack(noticia));
        return items;
    }

    /** Un ítem de noticia: reproduce su resumen hablado. */
    private MediaItem newsTrack(JSONObject noticia) {
        JSONObject fuente = noticia.optJSONObject("fuente");
        String source = fuente == null ? "" : fuente.optString("titulo");
        String title = noticia.optString("titulo");

        // Se oye el medio, el titular y, si aporta, el resumen.
        String spoken = speakable(source, title, stringOrNull(noticia, "resumen"));
        String image = stringOrNull(noticia, "url_imagen");
        // The source image is used when the item has none.
        if (image == null && fuente != null) image = stringOrNull(fuente, "url_imagen");

        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(source)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_NEWS);
        Uri artwork = ArtworkProvider.uriFor(context, image);
        if (artwork != null) metadata.setArtworkUri(artwork);
        String id = String.valueOf(noticia.optLong("id"));

        return new MediaItem.Builder()
            .setMediaId(NEWS_ITEM_PREFIX + id)
            .setUri(Speech.uriFor("n" + id, spoken))
            .setMediaMetadata(metadata.build())
            .build();
    }

    /**
     * Descarga el artículo completo y lo sirve como texto hablado. Si el medio
     * no deja leerlo, lo marca como guardado y lo avisa en voz.
     */
    MediaItem fullNewsTrack(MediaItem noticia) {
        String id = contentId(noticia.mediaId);
        // A missing title gives "", so the spoken text then starts with ". ".
        String title = noticia.mediaMetadata.title != null
            ? noticia.mediaMetadata.title.toString() : "";

        String key;
        String spoken;
        try {
            JSONObject full = NativeApi.get("/v1/content/" + id + "/full")
                .getJSONObject("data");
            // HTML → solo texto.
            String text = Html.fromHtml(full.optString("html", ""),
                Html.FROM_HTML_MODE_COMPACT).toString()
                .replace('\uFFFC', ' ')           // imágenes incrustadas
                .replaceAll("[ \t]+", " ")        // espacios repetidos
                .replaceAll("\n{2,}", "\n")       // líneas vacías
                .trim();
            // Text shorter than 200 characters is treated like a failed download, so it takes the
            // same saved-and-announced path as a network or parse error.
            if (text.length() < 200) throw new IllegalStateException("Texto vacío");
            // Se abre por el titular y se cierra con un aviso de fin.
            spoken = title + ". " + text + "\nFin del artículo.";
            // The "c" prefix keeps full-article keys apart from the "n" keys used for summaries of
            // the same id.
            key = "c" + id;
        } catch (Exception bloqueo) {
            // Sin texto legible: se guarda para leerlo en el móvil.
            ProgressSync.setSaved(id, true);
            spoken = "Este medio no deja leer el artículo completo desde fuera. "
                + "Lo he guardado para que lo leas en el móvil.";
            // The failure message is the same text for every article, so it uses one shared key
            // instead of a per-article one.
            key = "nofull";
        }
        PlaybackLog.add("artículo completo " + id + ": " + spoken.length() + " caracteres");

        return noticia.buildUpon()
            .setUri(Speech.uriFor(key, spoken))
            .build();
    }

    /**
     * El texto que se oye: el medio (si lo hay), el titular y, si aporta algo
     * distinto al titular, el resumen recortado.
     */
    static String speakable(String source, String title, String summary) {
        // source and title must be non-null. Callers pass "" for a missing source, and then the
        // "source. " prefix is left out.
        StringBuilder sb = new StringBuilder();
        String head = title.trim();
        if (!source.isEmpty()) sb.append(source).append(". ");
        sb.append(head);
        // Punto final para que el titular haga pausa antes del resumen.
        if (!head.matches(".*[.!?…]$")) sb.append('.');
        // Resumen solo si no repite el titular; se corta en frontera de frase
        // cuando se puede.
        if (summary != null) {
            String body = summary.replaceAll("\\s+", " ").trim();
            // Both sides are normalized so accents, case and punctuation do not hide a summary
            // that merely repeats the headline.
            if (!body.isEmpty() && !normalize(body).startsWith(normalize(head))) {
                if (body.length() > SUMMARY_MAX) {
                    // lastIndexOf returns the index of the period or question mark itself. The
                    // substring below uses cut + 1 to keep it. It yields -1 when neither occurs,
                    // which falls to the hard cut.
                    int cut = Math.max(body.lastIndexOf(". ", SUMMARY_MAX),
                        body.lastIndexOf("? ", SUMMARY_MAX));
                    // A sentence boundary is used only past 120 characters, so the summary is not
                    // cut down to a stub. Otherwise it is cut at exactly 450 and "…" is added.
                    body = cut > 120 ? body.substring(0, cut + 1)
                        : body.substring(0, SUMMARY_MAX) + "…";
                }
                sb.append(' ').append(body);
            }
        }
        return sb.toString();
    }

    /**
     * Reparte el boletín por fuentes: como mucho dos seguidas de la misma.
     *
     * Lo que no cabe se aplaza y entra en cuanto deja de romper la regla; lo
     * que sigue sin caber al final se añade detrás.
     */
    static List<JSONObject> mix(List<JSONObject> items) {
        // Keeps the input order except where an item would make three in a row from one source.
        // Items that never fit, such as a long tail from a single source, end up together at the
        // back.
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> deferred = new ArrayList<>();
        for (JSONObject item : items) {
            drain(out, deferred);
            if (fits(out, item)) out.add(item);
            else deferred.add(item);
        }
        // Lo aplazado que ya cabe se intercala; lo demás se admite al final.
        drain(out, deferred);
        out.addAll(deferred);
        return out;
    }

    /**
     * Moves the earliest deferred item that fits, then rescans from the start, since every
     * addition changes what fits next. It stops when a full pass moves nothing. It always ends
     * because each move shrinks the deferred list.
     */
    private static void drain(List<JSONObject> out, List<JSONObject> deferred) {
        boolean moved = true;
        while (moved) {
            moved = false;
            for (int i = 0; i < deferred.size(); i++) {
                if (fits(out, deferred.get(i))) {
                    out.add(deferred.remove(i));
                    moved = true;
                    break;
                }
            }
        }
    }

    /**
     * Allows an item unless the last two placed items both share its source. Fewer than two placed
     * always fits. Example: sources A,A,A,B give A,A,B,A, because the third A waits until B breaks
     * the run.
     */
    private static boolean fits(List<JSONObject> placed, JSONObject item) {
        int n = placed.size();
        if (n < 2) return true;
        long source = sourceOf(item);
        return sourceOf(placed.get(n - 1)) != source || sourceOf(placed.get(n - 2)) != source;
    }

    /**
     * A missing "fuente" gives 0, so all items without a source count as one source for the run
     * rule.
     */
    private static long sourceOf(JSONObject item) {
        JSONObject fuente = item.optJSONObject("fuente");
        return fuente == null ? 0 : fuente.optLong("id");
    }

    /**
     * El boletín que pide el dictado del coche: solo si la frase habla de
     * noticias; si no, null. Casa la categoría por su nombre en la frase.
     */
    List<MediaItem> bulletinForQuery(String query) throws Exception {
        String q = normalize(query);
        // The keywords are matched after normalize(), so "Boletín" or "NOTICIAS" count. Returning
        // null rather than an empty list tells the caller the phrase was not about news.
        if (!q.contains("noticia") && !q.contains("boletin") && !q.contains("titulares")) return null;

        JSONArray categories = NativeApi.get("/v1/categories").getJSONArray("data");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            String name = normalize(category.optString("nombre"));
            // The first category in API order whose name appears in the phrase wins. An empty name
            // is skipped because every phrase contains "".
            if (!name.isEmpty() && q.contains(name)) return bulletin(category.optString("slug"));
        }
        return bulletin(BULLETIN_ALL);
    }

    /** Id numérico del contenido, con o sin el prefijo "noticia:"; si no, null. */
    static String contentId(String mediaId) {
        if (mediaId == null) return null;
        String bare = mediaId.startsWith(NEWS_ITEM_PREFIX)
            ? mediaId.substring(NEWS_ITEM_PREFIX.length()) : mediaId;
        // Accepts "123" or "noticia:123". Anything else, such as a "boletin:" id, gives null.
        return bare.matches("\\d+") ? bare : null;
    }

    static boolean isNews(String mediaId) {
        return mediaId != null && mediaId.startsWith(NEWS_ITEM_PREFIX);
    }

    /** Cola explícita sin lo ya oído (ver isDone). */
    List<JSONObject> queue() throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : list("/v1/queue")) {
            // Items counted as done by isDone, including those within 30 s of the end, are left
            // out.
            if (!isDone(item)) items.add(item);
        }
        return items;
    }

    /**
     * Búsqueda por voz. Primero un podcast cuyo título contenga la frase (sus
     * episodios sin terminar); si no, los títulos de la cola, lo que está en
     * curso y lo pendiente.
     */
    List<JSONObject> search(String query) throws Exception {
        String q = normalize(query);
        List<JSONObject> matches = new ArrayList<>();
        // An empty query would match every title through contains(""), so it returns no results.
        if (q.isEmpty()) return matches;

        // 1) Un podcast enunciado: sus episodios sin terminar.
        JSONArray feeds = NativeApi.get("/v1/feeds").getJSONArray("data");
        for (int i = 0; i < feeds.length(); i++) {
            JSONObject feed = feeds.getJSONObject(i);
            if ("podcast".equals(feed.optString("tipo")) && normalize(feed.optString("titulo")).contains(q)) {
                for (JSONObject item : list("/v1/content?type=podcast&feed=" + feed.getLong("id"))) {
                    if (!isDone(item)) matches.add(item);
                }
                // The first matching podcast with unfinished episodes ends the search. A match
                // whose episodes are all done lets later feeds and the title search run.
                if (!matches.isEmpty()) return matches;
            }
        }

        // 2) Cola, en curso y pendientes, sin repetir.
        List<JSONObject> pool = new ArrayList<>(queue());
        pool.addAll(list("/v1/content?type=podcast&state=listening"));
        pool.addAll(list("/v1/content?type=podcast&state=pending"));
        for (JSONObject item : pool) {
            // Deduplicated by id, because the same episode can come from the queue and from the
            // listening list as separate objects.
            if (normalize(item.optString("titulo")).contains(q) && !contains(matches, item)) {
                matches.add(item);
            }
        }
        return matches;
    }

    /** Resuelve un mediaId contra lo visto antes; si no está, va a la API por id. */
    JSONObject find(String mediaId) throws Exception {
        // Anything listed earlier is served from the cache. Only all-digit ids fall back to the
        // API, and any other unknown id gives null.
        JSONObject item = known.get(mediaId);
        if (item != null) return item;
        if (mediaId.matches("\\d+")) {
            JSONObject fetched = NativeApi.get("/v1/content/" + mediaId).getJSONObject("data");
            remember(fetched);
            return fetched;
        }
        return null;
    }

    /** Convierte un ítem de la API en un MediaItem reproducible (con URL de audio). */
    MediaItem playable(JSONObject item) {
        JSONObject episode = item.optJSONObject("episodio");
        // Returns null for items that cannot be played. Callers must handle it.
        if (episode == null || episode.optString("url_audio", "").isEmpty()) {
            return null;
        }
        String image = stringOrNull(item, "url_imagen");

        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .setTitle(item.optString("titulo"))
            .setArtist(item.optJSONObject("fuente") != null
                ? item.optJSONObject("fuente").optString("titulo") : "Evridex")
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE);
        Uri artwork = ArtworkProvider.uriFor(context, image);
        if (artwork != null) metadata.setArtworkUri(artwork);

        // Arranca donde quedó el oyente; un episodio terminado empieza en 0.
        long startMs = startSeconds(item) * 1000L;
        // The start extra is set only for a non-zero position, so a missing extra means starting
        // from the beginning.
        if (startMs > 0) {
            Bundle extras = new Bundle();
            extras.putLong(PlaybackService.EXTRA_START_MS, startMs);
            metadata.setExtras(extras);
        }

        return new MediaItem.Builder()
            .setMediaId(String.valueOf(item.optLong("id")))
            .setUri(episode.optString("url_audio"))
            .setMediaMetadata(metadata.build())
            .build();
    }

    /** Posición en segundos desde la que corresponde arrancar: 0 si terminó o no empezó. */
    static long startSeconds(JSONObject item) {
        JSONObject progress = item.optJSONObject("progreso");
        if (progress == null || isDone(item)) return 0;
        // Negative positions are clamped to 0, and a done item (see isDone) starts from the beginning.
        return Math.max(0, progress.optLong("posicion_s", 0));
    }

    private List<JSONObject> list(String path) throws Exception {
        JSONArray data = NativeApi.get(path).getJSONArray("data");
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            remember(item);
            items.add(item);
        }
        return items;
    }

    private void remember(JSONObject item) {
        // Keyed by the id as a decimal string, the same form used as the media id of episodes and
        // playable items, so find() can resolve them without another request.
        known.put(String.valueOf(item.optLong("id")), item);
    }

    private List<MediaItem> episodes(List<JSONObject> items, String group) {
        List<MediaItem> result = new ArrayList<>();
        for (JSONObject item : items) {
            // Items without an episode or audio URL are skipped, the same rule playable() applies,
            // so browsing only lists what can be played.
            if (item.optJSONObject("episodio") == null) continue;
            if (item.optJSONObject("episodio").optString("url_audio", "").isEmpty()) continue;

            JSONObject fuente = item.optJSONObject("fuente");
            String image = stringOrNull(item, "url_imagen");
            if (image == null && fuente != null) image = stringOrNull(fuente, "url_imagen");

            Bundle extras = new Bundle();
            if (group != null) {
                extras.putString(MediaConstants.EXTRAS_KEY_CONTENT_STYLE_GROUP_TITLE, group);
            }
            // Estado de reproducción y progreso para el indicador de la fila
            // (0 sin reproducir, 1 a medias, 2 terminado).
            int duration = item.optJSONObject("episodio").optInt("duracion_s", 0);
            long position = startSeconds(item); // 0 si terminó: medidor vacío, no 100 %.
            if (isDone(item)) {
                extras.putInt(MediaConstants.EXTRAS_KEY_COMPLETION_STATUS,
                    MediaConstants.EXTRAS_VALUE_COMPLETION_STATUS_FULLY_PLAYED);
            } else if (position > 0) {
                extras.putInt(MediaConstants.EXTRAS_KEY_COMPLETION_STATUS,
                    MediaConstants.EXTRAS_VALUE_COMPLETION_STATUS_PARTIALLY_PLAYED);
                if (duration > 0) {
                    extras.putDouble(MediaConstants.EXTRAS_KEY_COMPLETION_PERCENTAGE,
                        Math.min(1.0, position / (double) duration));
                }
            } else {
                extras.putInt(MediaConstants.EXTRAS_KEY_COMPLETION_STATUS,
                    MediaConstants.EXTRAS_VALUE_COMPLETION_STATUS_NOT_PLAYED);
            }

            // Subtítulo: "fuente · quedan 7 min".
            String subtitle = fuente != null ? fuente.optString("titulo") : "";
            String left = remaining(duration, position);
            if (left != null) subtitle = subtitle.isEmpty() ? left : subtitle + " · " + left;

            MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .setTitle(item.optString("titulo"))
                .setSubtitle(subtitle)
                .setArtist(subtitle)
                .setIsBrowsable(false)
                .setIsPlayable(true)
                .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
                .setExtras(extras);

            Uri artwork = ArtworkProvider.uriFor(context, image);
            if (artwork != null) metadata.setArtworkUri(artwork);

            result.add(new MediaItem.Builder()
                .setMediaId(String.valueOf(item.optLong("id")))
                .setMediaMetadata(metadata.build())
                .build());
        }
        return result;
    }

    private static MediaItem folder(String mediaId, String title, String subtitle, Uri artwork, Bundle extras) {
        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
            .setTitle(title)
            .setIsBrowsable(true)
            .setIsPlayable(false)
            .setMediaType(mediaId.startsWith(FEED_PREFIX)
                ? MediaMetadata.MEDIA_TYPE_PODCAST : MediaMetadata.MEDIA_TYPE_FOLDER_MIXED);
        if (subtitle != null) metadata.setSubtitle(subtitle);
        if (artwork != null) metadata.setArtworkUri(artwork);
        if (extras != null) metadata.setExtras(extras);
        return new MediaItem.Builder().setMediaId(mediaId).setMediaMetadata(metadata.build()).build();
    }

    /**
     * "Escuchado": marcado como completado, o con menos de DONE_MARGIN_S
     * segundos por delante según la duración del episodio.
     */
    static boolean isDone(JSONObject item) {
        JSONObject progress = item.optJSONObject("progreso");
        if (progress == null) return false;
        if (progress.optBoolean("completado", false)) return true;
        JSONObject episode = item.optJSONObject("episodio");
        int duration = episode != null ? episode.optInt("duracion_s", 0) : 0;
        long position = progress.optLong("posicion_s", 0);
        // Example: duration 1800 and position 1775 leave 25 s, under the 30 s margin, so the item
        // is done. A position past the end also counts as done. Without a duration, only
        // "completado" marks an item done.
        return duration > 0 && (duration - position) < DONE_MARGIN_S;
    }

    /** "quedan 7 min" (o "7 min" sin empezar); null sin duración. Redondeado al minuto, mínimo 1. */
    private static String remaining(int durationS, long positionS) {
        if (durationS <= 0) return null;
        // Example: 3000 s with 600 s heard leaves 40 min, giving "quedan 40 min". 5400 s not
        // started gives "1 h 30 min". At least 1 min is shown, even at or past the end.
        long minutes = Math.max(1, Math.round((durationS - positionS) / 60.0));
        String size = minutes >= 60 ? (minutes / 60) + " h " + (minutes % 60) + " min" : minutes + " min";
        return positionS > 0 ? "quedan " + size : size;
    }

    private static String stringOrNull(JSONObject item, String key) {
        // isNull is checked first so an explicit JSON null comes back as null instead of text.
        return item.isNull(key) ? null : item.optString(key, null);
    }

    private static boolean contains(List<JSONObject> items, JSONObject item) {
        for (JSONObject candidate : items) {
            if (candidate.optLong("id") == item.optLong("id")) return true;
        }
        return false;
    }

    /** Minúsculas, sin acentos ni signos, para emparejar títulos con lo dictado. */
    static String normalize(String value) {
        // NFD splits accented letters into base plus mark, so "Económica" becomes "economica".
        // Remaining symbols turn into single spaces. A null input gives "".
        String noAccents = Normalizer.normalize(value == null ? "" : value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}", "");
        return noAccents.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
    }
}
