/*
 * Launcher activity of the Capacitor bridge; it registers EvridexAudioPlugin so web code can call
 * the audio plug-in.
 */
package com.evridex.app;

import android.os.Bundle;

import com.evridex.app.audio.EvridexAudioPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Los plug-ins propios se registran antes de crear el puente.
    registerPlugin(EvridexAudioPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
