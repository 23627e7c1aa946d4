/*
 * Serves remote artwork images to other components through content URIs, caching each image as a
 * local file. uriFor builds a URI under the package name plus ".artwork" authority, with the
 * remote URL carried in the "u" query parameter. openFile checks that URL with allowed and names
 * the cache file after the URL's SHA-1 hex. It downloads the file once if it is absent and returns
 * a read-only descriptor. The query, insert, delete and update operations do nothing and return
 * null or 0.
 */
package com.evridex.app.audio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/** Provider mínimo que sirve carátulas remotas desde una caché local. */
public class ArtworkProvider extends ContentProvider {
    /**
     * Download size cap: 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    private static final long MAX_BYTES = 5L * 1024 * 1024;

    /**
     * Returns null for a null or empty URL, so callers must handle the no-artwork case.
     */
    static Uri uriFor(Context ctx, String url) {
        if (url == null || url.isEmpty()) return null;
        return new Uri.Builder()
                .scheme("content")
                .authority(ctx.getPackageName() + ".artwork")
                .appendPath("img")
                .appendQueryParameter("u", url)
                .build();
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri u, String[] p, String s, String[] sa, String so) { return null; }
    @Override public String getType(Uri uri) { return "image/*"; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Context ctx = getContext();
        String u = uri.getQueryParameter("u");
        // Every rejection surfaces as FileNotFoundException, the checked exception openFile
        // declares.
        if (ctx == null || u == null || !allowed(ctx, u)) {
            throw new FileNotFoundException("Imagen no permitida");
        }
        File dir = new File(ctx.getCacheDir(), "artwork");
        File out = new File(dir, sha1(u));
        // An existing cache file is served as it is, because nothing here ever expires or
        // refreshes it.
        if (!out.exists()) download(u, dir, out);
        return ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // Solo se aceptan imágenes https servidas por el mismo host que la API.
    private static boolean allowed(Context ctx, String raw) {
        NativeApi.load(ctx);
        String api = NativeApi.apiUrl();
        if (api == null) return false;
        Uri apiUri = Uri.parse(api);
        Uri img = Uri.parse(raw);
        // The host check ignores case but not the port. If the API URL has no host,
        // equalsIgnoreCase(null) is false and the image is refused.
        return "https".equals(img.getScheme()) && img.getHost() != null
                && img.getHost().equalsIgnoreCase(apiUri.getHost());
    }

    private static void download(String raw, File dir, File out) throws FileNotFoundException {
        if (!dir.exists() && !dir.mkdirs()) throw new FileNotFoundException("Sin caché");
        // The download goes to a .part file and is renamed only when complete, because openFile
        // treats any existing final file as a valid cache hit. Each thread has its own .part file,
        // so two downloads of the same image never write into one file.
        File part = new File(dir, out.getName() + "." + Thread.currentThread().getId() + ".part");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(raw).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            // Any code of 300 or above fails, redirects included, so the image must be served
            // directly.
            if (c.getResponseCode() >= 300) throw new FileNotFoundException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream(); FileOutputStream fo = new FileOutputStream(part)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                long total = 0;
                // The loop ends when read returns 0 or -1.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The total is checked before writing, so the .part file never holds more than
                    // MAX_BYTES. The catch below then deletes it.
                    if (total > MAX_BYTES) throw new FileNotFoundException("Imagen demasiado grande");
                    fo.write(buf, 0, n);
                }
            }
            if (!part.renameTo(out)) throw new FileNotFoundException("No se pudo guardar");
        } catch (FileNotFoundException e) {
            part.delete();
            throw e;
        } catch (Exception e) {
            part.delete();
            throw new FileNotFoundException(e.getMessage());
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Produces lowercase hex, two characters per byte, so 40 characters for SHA-1. For example,
     * the byte -1 formats as "ff".
     */
    private static String sha1(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            // The fallback name is the decimal String.hashCode, which may begin with a minus sign.
            return String.valueOf(s.hashCode());
        }
    }
}
