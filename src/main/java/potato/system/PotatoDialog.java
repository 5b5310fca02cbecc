/*
 * AWT dialog on a parent frame, creatable only inside this class.
 */
package potato.system;

import java.awt.Dialog;
import java.awt.Frame;

final class PotatoDialog extends Dialog {

  private PotatoDialog(Frame parent, String title, boolean modal) {
    super(parent, title, modal);
  }
}
