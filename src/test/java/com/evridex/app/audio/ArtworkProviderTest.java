/*
 * Tests the artwork content provider. It fetches images only over https from the linked API,
 * caches each one once under the cache's "artwork" folder and serves it read-only, with a 5 MiB
 * limit. Refusals reach the caller as FileNotFoundException from openFileDescriptor.
 */
package com.evridex.app.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.ParcelFileDescriptor;

import com.evridex.api.ApiServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArtworkProviderTest extends Host {
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Opens the provider URI for the URL and reads every byte; the auto-close stream also closes the
   * descriptor.
   */
  byte[] read(String url) throws Exception {
    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
        app.getContentResolver().openFileDescriptor(ArtworkProvider.uriFor(app, url), "r"))) {
      return in.readAllBytes();
    }
  }

  void refused(String url) {
    assertThrows(FileNotFoundException.class, () -> read(url));
  }

  @Test
  public void downloadsAnApiImageOnceAndServesItReadOnly() throws Exception {
    byte[] image = Files.readAllBytes(new File("stubs/api/img/historia.png").toPath());
    assertArrayEquals(image, read(api.url() + "/img/historia.png"));
    assertArrayEquals(image, read(api.url() + "/img/historia.png"));
    // Both reads return the file, but only one GET /img/ request reached the server, so the second
    // came from the cache.
    assertEquals(1, api.received().stream().filter(request -> request.startsWith("GET /img/")).count());
    // The single cached file has a 40-character name.
    assertEquals(40, new File(app.getCacheDir(), "artwork").list()[0].length());
    // Opening in "rw" mode succeeds, but writing to the descriptor throws IOException.
    ParcelFileDescriptor descriptor = app.getContentResolver().openFileDescriptor(
        ArtworkProvider.uriFor(app, api.url() + "/img/historia.png"), "rw");
    try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(descriptor)) {
      assertThrows(IOException.class, () -> out.write(1));
    }
  }

  @Test
  public void refusesOtherHostsPlainHttpErrorsAndImagesOverFiveMegabytes() throws Exception {
    refused("https://example.org/img/historia.png");
    // The same server over plain http is refused, and so is an image the server does not have.
    refused(api.url().replace("https:", "http:") + "/img/historia.png");
    refused(api.url() + "/img/nada.png");

    File data = folder.newFile("sample.json");
    Files.copy(new File("stubs/api/sample.json").toPath(), data.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    File images = folder.newFolder("img");
    // 5 * 1024 * 1024 = 5242880 bytes is still accepted, while one byte more is refused.
    Files.write(new File(images, "justo.png").toPath(), new byte[5 * 1024 * 1024]);
    Files.write(new File(images, "grande.png").toPath(), new byte[5 * 1024 * 1024 + 1]);
    // A second server runs on a folder holding a copy of the sample data and the two sized images.
    ApiServer sameHost = ApiServer.start(0, TOKEN, data);
    try {
      assertEquals(5 * 1024 * 1024, read(sameHost.url() + "/img/justo.png").length);
      refused(sameHost.url() + "/img/grande.png");
    } finally {
      sameHost.stop();
    }
    // After unlinking, even the already-cached image is refused.
    NativeApi.configure(app, null, null);
    refused(api.url() + "/img/historia.png");
  }
}
