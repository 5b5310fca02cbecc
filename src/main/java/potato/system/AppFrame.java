package potato.system;

import java.awt.Frame;

final class AppFrame extends Frame {

  PotatoMultiApplet app = null;

  public AppFrame(PotatoMultiApplet _app) {
    this.app = _app;
  }


}
