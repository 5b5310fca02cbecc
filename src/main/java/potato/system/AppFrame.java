/*
 * Hosts the applet as a standalone window and acts as its AppletStub. It counts as active while
 * visible, uses the working directory as both document and code base, offers no parameters or
 * applet context, and resizes itself on request.
 */
package potato.system;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

final class AppFrame extends Frame implements AppletStub {

  PotatoMultiApplet app = null;

  public AppFrame(PotatoMultiApplet _app) {
    this.app = _app;
  }

  // In application mode the frame stands in for the host page: its base is the working directory
  public final boolean isActive() {
    return isVisible();
  }

  public final URL getDocumentBase() {
    try {
      return new File(".").getAbsoluteFile().toURI().toURL();
    } catch (MalformedURLException e) {
      // The base is null when the working directory cannot form a URL.
      return null;
    }
  }

  public final URL getCodeBase() {
    return getDocumentBase();
  }

  public final String getParameter(String name) {
    return null;
  }

  public final AppletContext getAppletContext() {
    return null;
  }

  public final void appletResize(int width, int height) {
    setSize(width, height);
  }
}
