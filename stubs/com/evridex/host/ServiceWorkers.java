// Stand-in for the WebView's service workers, which Robolectric has no WebView provider for
// (ServiceWorkerController.getInstance() throws there): a controller that takes the bridge's
// client and has no workers to hand it.
package com.evridex.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(ServiceWorkerController.class)
public class ServiceWorkers {
  @Implementation
  protected static ServiceWorkerController getInstance() {
    return new ServiceWorkerController() {
      @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
        // This is null here, unlike a device's controller, which returns its service worker
        // settings.
        return null;
      }

      @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
    };
  }
}
