/*
 * Lets the user rebind each named control in a shared table of key codes. The constructor builds
 * one row per table entry, sorted by name. Each row pairs a label with a button showing the
 * current key, and OK/Cancel sit in the last row. Clicking a key button starts a capture:
 * keyPressed previews the key on that button, and the matching keyReleased writes it into the
 * table. OK or closing the window hands the table to the emulator driver through SystemUtils.
 */
package potato.system;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

public final class KeyConfigDialog extends Dialog implements ActionListener,
        KeyListener, WindowListener {
    // Key config variables
    Hashtable keyCodes = null;

    // Number of keys that can be changed
    private int nbKeys;

    Label[] lblKeyName;

    Button[] btnKeyChange;

    Button btnOk;

    Button btnCancel;

    private boolean keyChangeInProgress = false;

    /**
     * Row that the next committed key is written to; it only means something while
     * keyChangeInProgress is true.
     */
    private int keyIndex = 0;

    /**
     * A release only commits when its code matches this. The field is never cleared, so later
     * releases pass the null check and are stopped by keyChangeInProgress instead.
     */
    private KeyEvent lastKeyEvent;
    
    public KeyConfigDialog(Frame parent, boolean modal, Hashtable keyCodes) {
        super(parent, modal);
        this.keyCodes = keyCodes;
        this.nbKeys = keyCodes.entrySet().size();
        int counter = 0;
        lblKeyName = new Label[nbKeys];
        btnKeyChange = new Button[nbKeys];
        btnOk = new Button("OK");
        btnCancel = new Button("Cancel");
        setLayout(new GridLayout(keyCodes.keySet().size() + 1, 2));
        Set keyConfigSet = keyCodes.keySet();
        Vector keyVector = new Vector(keyConfigSet);
        // Sorted names give alphabetical rows; counter keeps lblKeyName[i] and btnKeyChange[i] on
        // the same entry, and that label's text is later the table key.
        Collections.sort(keyVector);
        for (String key : (Vector<String>) keyVector) {
            lblKeyName[counter] = new Label(key);
            add(lblKeyName[counter]);
            btnKeyChange[counter] = new Button(KeyEvent.getKeyText(((Integer)keyCodes
                    .get(key)).intValue()));
            add(btnKeyChange[counter]);
            btnKeyChange[counter].addActionListener(this);
            btnKeyChange[counter].addKeyListener(this);
            counter++;
        }
        add(btnOk);
        btnOk.addActionListener(this);
        add(btnCancel);
        btnCancel.addActionListener(this);
        this.requestFocus();
        this.setTitle("PotatoMulti - Configure Controls Dialog");
        this.setSize(700, 550);
        this.setLocationRelativeTo(null);
        this.addKeyListener(this);
        this.addWindowListener(this);
    }

    public final void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        for (int index = 0; index < nbKeys; index++) {
            // A key button only starts a capture when none is running; a click during a capture
            // matches nothing below and is dropped.
            if ((source == btnKeyChange[index]) && !keyChangeInProgress) {
                this.keyIndex = index;
                this.keyChangeInProgress = true;
                return;
            }
        }
        if (source == btnOk) {
            this.setVisible(false);
            this.dispose();
            // OK and window closing both hand the table to the driver. Cancel only closes, and
            // edits already written into keyCodes stay there.
            SystemUtils.getEmulator().driver.setButtonMap(keyCodes);
            return;
        }
        if (source == btnCancel) {
            this.setVisible(false);
            this.dispose();
        }
    }

    public final void keyTyped(KeyEvent e) {
    }

    public final void keyPressed(KeyEvent e) {
        if (keyChangeInProgress) {
            lastKeyEvent = e;
            btnKeyChange[keyIndex].setLabel(KeyEvent.getKeyText(e.getKeyCode()));
        }
    }

    public final void keyReleased(KeyEvent e) {
        if(lastKeyEvent == null)
            return;
        int keyCode = e.getKeyCode();
        // Commits only the key pressed last. Pressing Shift then A shows A; releasing Shift leaves
        // the capture open, and releasing A stores A. Nothing stops two controls from getting the
        // same code.
        if (keyCode == lastKeyEvent.getKeyCode()) {
            if (keyChangeInProgress) {
                keyCodes.put(lblKeyName[keyIndex].getText(), keyCode);
                btnKeyChange[keyIndex].setLabel(KeyEvent.getKeyText(keyCode));
                keyChangeInProgress = false;
            }
        }
    }

    public final void windowDeactivated(WindowEvent e) {
    }

    public final void windowActivated(WindowEvent e) {
    }

    public final void windowDeiconified(WindowEvent e) {
    }

    public final void windowIconified(WindowEvent e) {
    }

    public final void windowOpened(WindowEvent e) {
    }

    public final void windowClosed(WindowEvent e) {
    }

    public final void windowClosing(WindowEvent e) {
        this.setVisible(false);
        this.dispose();
        // Same handoff as OK; getEmulator must already return an emulator.
        SystemUtils.getEmulator().driver.setButtonMap(keyCodes);
    }

}
