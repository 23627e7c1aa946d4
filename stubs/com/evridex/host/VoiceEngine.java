// Stand-in for the device's voice engine. Robolectric's TextToSpeech writes the text itself into
// the file, which no player can play; this one then writes silence instead, as long as saying the
// text would take (about 15 characters a second), as a 16-bit PCM WAV at 8 kHz.
package com.evridex.host;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class VoiceEngine extends ShadowTextToSpeech {
  private static final int RATE = 8000;

  @Implementation
  @Override
  protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) throws IOException {
    int result = super.synthesizeToFile(text, params, file, utteranceId);
    int size = (text.length() * RATE / 15) * 2;
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + size)
        .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
        .putShort((short) 2).putShort((short) 16)
        .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(size);
    // The file is complete when this returns, unlike TextToSpeech, which only queues the request
    // and writes the file later.
    try (RandomAccessFile wav = new RandomAccessFile(file, "rw")) {
      wav.setLength(0);
      wav.write(header.array());
      wav.setLength(44 + size);
    }
    return result;
  }
}
