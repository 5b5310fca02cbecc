package potato.system;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.List;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;

import potato.driver.PotatoDriver;
import potato.system.sound.SoundChip;

/**
 * Main applet class
 *
 */
public final class PotatoMultiApplet extends Applet implements WindowListener, ComponentListener, ActionListener, MouseListener, Runnable {

	MediaTracker          tracker;

    /** Reference to the associated emulator */
    protected PotatoEmulator      system  = null;

    /** Hashtable of Strings holding the applet's parameters */
    @SuppressWarnings("unchecked")
    protected Hashtable           hashParams = new Hashtable();

    /** Hashtable holding the KeyCode/name binding */
    @SuppressWarnings("unchecked")
    protected Hashtable           hashKeys = new Hashtable();

    /** The emulation thread */
    protected Thread              _thread = null;
    /** Is the applet initialised ? */
    public boolean                isInited = false;
    /** Handle on the current toolkit */
    Toolkit tk = Toolkit.getDefaultToolkit();
    /** URL of the loading logo to show to the user */
    public URL                    imgURL = getClass().getClassLoader().getResource("potato/system/loading.gif");
    /** URL of the splashscreen image */
    public URL                    img2URL = getClass().getClassLoader().getResource("potato/system/smartass.jpg");
    String text = null;
    /** Image of the loading logo */
    Image logo;
    /** Image of the splashscreen */
    Image logo2;
    /** Reference to the Frame object, if running the applet as an application */
    public static AppFrame	frame = null;
    /** Application's menu */
    PopupMenu menu = null;
    MenuItem itemLoad, itemSave, itemChangeControls, itemReset, itemScreenshot, itemToggleSound, itemTogglePaused, itemCheats, itemCopyright;
    /** Is this instance an Applet or an Application */
    protected boolean             isApplet = true;
    static Button btnOk = null, btnConfigControls = null;
    static List rendererList = null;
    static List driverList = null;
    /**
     * The event thread sets this when OK is accepted, and main polls it before starting.
     */
    private static volatile boolean	btnOkPushed = false;
    /**
     * This holds the content length of the last ROM URL opened, or -1 when it was not reported.
     */
    int                 romSize = 0;
    /** Does the Applet window has the focus ? */
    protected boolean              hasFocus = false;
    private boolean					priorPauseStatus = false;
    protected Checkbox				chkSound = null;

    /** Table of supported Parameters the Applet can read */
    static final String[]         paramsStrings     = {
      "driver",                 "bios",                   "rom",
            "renderer",				"sound",					"loadRomURL",
			"actionURL",            "login"
    };

	public final Object getSelf() {
		return this;
	}

    /*
     * Applet constructors
     */
    public PotatoMultiApplet() {
        isApplet   = true;
        system     = new PotatoEmulator(this);
    }

    /**
     * Constructor used when running in Application mode
     * */
    private PotatoMultiApplet(boolean isApp) {
        isApplet   = isApp;
        system     = new PotatoEmulator(this);
    }

    /**
     * Paints the applet window.
     * Currently used to draw the loading logo, as the loading is done at applet startup
     * */
    public final void paint(Graphics mg) {
        Dimension size = getSize();
        int appletWidth = (int)size.getWidth();
        int appletHeight = (int)size.getHeight();
        Graphics2D g = (Graphics2D)mg;

        String str;

        // Status values are 0 init, 1 loading, 2 splashscreen and 4 paused. Status 3 and any other
        // value draw nothing here.
        switch(system.status)
        {
        case 0: // init
        	g.setColor(Color.black);
            g.fillRect(0,0, appletWidth, appletHeight);
            break;
        case 1: // loading
        	g.setColor(Color.black);
        	g.fillRect(0, 30, appletWidth, appletHeight);
        	g.setColor(Color.red);
        	if(system != null)
        	{
        		int bytesRead = PotatoEmulator.getSavedStreamSize();
        		int bufferSize = PotatoEmulator.getBufferSize();
        		
        		// The bar width scales with the share of the buffer read so far. For example,
        		// width 700, bytesRead 350 and bufferSize 1400 give a 175 pixel bar. A buffer size of 0
        		// leaves the bar undrawn instead of dividing by zero.
        		if(bufferSize != 0)
            		g.fillRect(0, 0, appletWidth * bytesRead / bufferSize, 30);
        	}
        	g.drawImage(logo, (appletWidth-logo.getWidth(null))/2, (appletHeight-logo.getHeight(null))/2, null);
            break;
        case 2: // splashscreen
            g.drawImage(logo2, 0,0, appletWidth, appletHeight, this);
            break;
        case 4: // paused
        	g.setColor(Color.red);
            g.setFont(g.getFont().deriveFont(24f));
            str = new String("PAUSED");
            g.drawString(str, appletWidth/2, appletHeight/2);
            break;
        default:
        	break;
        }
    }

    /**
     * Update method. Called while painting applet elements
     * */
    public final void update(Graphics g) {
        // This skips the background clear done by the default update, so the screen is not blanked
        // between repaints.
        paint(g);
    }

    /**
     * Read a parameter
     * @param paramName
     * @return The read parameter, as an String, or null if not found
     */
    private static String readParameter(PotatoMultiApplet papplet, @SuppressWarnings("unchecked") Hashtable hash, String paramName)
    {
        // In applet mode the value comes only from the host page and hash is ignored. In
        // application mode it comes only from hash. Both return null when the name is absent.
        if( papplet.isApplet )
        {
            return papplet.getParameter(paramName);
        }
        else
        {
        	if(hash == null)
        		return null;
            if(hash.get(paramName) != null)
                return (String)hash.get(paramName);
            else
                return null;
        }
    }

    /**
     * Read a parameter and store it in the local parameters table
     * */
    @SuppressWarnings("unchecked")
	private final static void loadParameter(PotatoMultiApplet papplet, Hashtable hash, String paramName)
    {
        String tmp;

        // Only non-null values are stored, because a Hashtable rejects null values with a
        // NullPointerException.
        if( (tmp = readParameter(papplet, hash, paramName)) != null )
        	hash.put(paramName, tmp);
    }

    /**
     * Store a parameter in the table passed in argument
     * @param paramName Name of the parameter to store, in the specified table
     * @param value Value of the parameter to store
     * @param hash Target table to use
     */
    @SuppressWarnings("unchecked")
	private final static void putIfNotNull(@SuppressWarnings("unchecked") Hashtable hash, String paramName, String value)
    {
    	// Hashtable throws on a null value, so absent values are skipped rather than stored.
    	if(value != null)
            hash.put(paramName, value);
    }

    /**
     * Application-mode entry point
     * @param argv Not used
     */
    public final static void main(String argv[]) {
        PotatoMultiApplet app = new PotatoMultiApplet(false);
        frame = new AppFrame(app);
        app.setStub(frame);
        frame.add(app);
        frame.setTitle("PotatoMulti/CottAGE - Copyright Alex Martin, Sam Porter and Lee Carter - All Rights Reserved");
        frame.setSize(700,550);
        frame.setLocationRelativeTo(null);
        app.init();
        frame.setVisible(true);
        // Loading, then wait for OK button
        while(btnOkPushed == false) {
        	frame.repaint();
        	try {
        		Thread.currentThread().sleep(50);
        	} catch (Exception E) {}
        }
        // Starting only after OK guarantees that hashParams holds the chosen driver, renderer and
        // ROM.
        app.start();
    }

    public final void init() {
        Frame ptr;

        // An applet looks up its enclosing frame. An application uses the static frame that main
        // sets before calling init.
        ptr = isApplet ? SystemUtils.findFrame(this) : frame;
        SystemUtils.setMainFrame(ptr);
        if (frame != null) {
        	frame.addWindowListener(this);
            frame.addComponentListener(this);
        }

		/* Load Logo while everything is initing */
        tracker = new MediaTracker(this);
        logo = tk.createImage(imgURL);
        tracker.addImage(logo, 1);
        logo2 = tk.createImage(img2URL);
        tracker.addImage(logo2, 2);
        // This blocks until both images are loaded. Loading status 1, set at the end of init,
        // centres the logo using its size, and getWidth returns -1 for an image that has not
        // loaded yet. An interrupt is ignored and init carries on.
        try {
        	tracker.waitForID(1);
        	tracker.waitForID(2);
        	tracker.waitForAll();
        } catch (InterruptedException e) {}

        Panel pnlDriverRenderer = new Panel();
        Panel pnlActions = new Panel();

        setLayout(new BorderLayout());
        // The driver and renderer selection UI exists only in application mode. An applet takes
        // these from page parameters.
        if (isApplet == false) {
	        driverList = new List(PotatoEmulator.driverTable.length);
	        driverList.setMultipleMode(false);
	        for (int i = 0; i < PotatoEmulator.driverTable.length; i++) {
	        	driverList.add(PotatoEmulator.driverTable[i][0]);
	        }
	        pnlDriverRenderer.add(driverList);

	        rendererList = new List(PotatoEmulator.rendererNames.length);
	        rendererList.setMultipleMode(false);
	        for (int i = 0; i < PotatoEmulator.rendererNames.length; i++) {
	        	rendererList.add(PotatoEmulator.rendererNames[i]);
	        }
	        pnlDriverRenderer.add(rendererList);

	        btnOk = new Button("OK !");
	        btnOk.addActionListener(this);
	        chkSound = new Checkbox("Enable sound", true);
	        pnlActions.add(chkSound);
	        btnConfigControls = new Button("Configure controls");
	        pnlActions.add(btnOk);

	        add(pnlDriverRenderer, BorderLayout.NORTH);
	        add(pnlActions, BorderLayout.SOUTH);

	        requestFocus();
        }
        // Status 1 switches paint to the loading bar and logo.
        system.status = 1;
    }

    /**
     * Start the applet thread
     */
    public final  void start() {
        // Loading and emulation run on a new thread, not on the caller's thread.
        new Thread(this).start();
    }

    private void buildMenu() {
	    menu = new PopupMenu();

        itemLoad             = new MenuItem("Load State");
        itemSave             = new MenuItem("Save State");
        itemChangeControls   = new MenuItem("Change Controls");
        itemReset            = new MenuItem("Reset");
        itemScreenshot       = new MenuItem("Take screenshot");
        itemToggleSound      = new MenuItem("Toggle Sound");
        itemTogglePaused     = new MenuItem("Toggle Pause");
        itemCheats			 = new MenuItem("Cheats");
        itemCopyright        = new MenuItem("Copyright Info");

        // A non-empty "login" adds the state items. An empty "login" hides them even in
        // application mode. With no "login", only application mode gets them.
        String login = readParameter(this, hashParams, "login");
        if( login != null )
        {
			if( !login.equalsIgnoreCase("") )
			{
	        	// a non-empty "login" enables the state options
				menu.add(itemLoad);
				menu.add(itemSave);
                menu.addSeparator();
			}
        }
        else if( !isApplet )
        {
			// application mode always gets the state options
			menu.add(itemLoad);
			menu.add(itemSave);
            menu.addSeparator();
        }
        menu.add(itemChangeControls);
        menu.add(itemReset);
        menu.add(itemScreenshot);
        menu.add(itemToggleSound);
        menu.add(itemCheats);
        menu.addSeparator();
        menu.add(itemCopyright);
        menu.addActionListener(this);

    }


    /**
     * The applet thread: reads the parameters, loads BIOS and ROMs and starts the emulation thread.
     */
    public final void run() {
        System.out.println("PotatoMultiApplet start");
        int i;
        String key, tmp;

        { // stop any previous emulation thread
            // Sound is stopped and any earlier emulation thread is joined first, so two threads
            // never drive the same emulator.
            SoundChip.stopAll();
            System.gc();
            if(_thread != null)
            {
                try {
                    _thread.join(); // wait for thread to stop
                }
                catch(Exception ej) { }

                _thread = null;
                System.gc();
            }
        }

        /*
         * 1. Initialization
         * Loading of ROMs, BIOS, etc...
         */
        system.documentHost = getDocumentBase().getHost();

        // Each supported parameter is copied into hashParams. In application mode, values already
        // there are put back unchanged.
        for(i = 0; i < paramsStrings.length; i++)
        {
            key = paramsStrings[i];
            loadParameter(this, hashParams, key);
        }

        // The button parameters below are put into hashParams after this call, so they replace
        // anything stored here under the same names.
        SystemUtils.loadDefaultKeyMap(hashParams);

        for(i = 0; i < PotatoEmulator.buttonNames.length; i++)
        {
            key = PotatoEmulator.buttonNames[i];

            if( isApplet)
                if( getParameter(key) != null)
                    hashParams.put(key,getParameter(key));

            // Only names whose value maps to a key code reach hashKeys. Unknown key names are
            // skipped silently.
            if((tmp = (String)hashParams.get(key)) != null) {
              Integer k = SystemUtils.getKeyEventCode(tmp);
              if (k != null) {
            	System.out.println("Init put : " + key + " = " + k);
                hashKeys.put(key, k);
              }
            }
        }
        SystemUtils.setEmulator(system);

        boolean useSound;
        if (isApplet == true)
        {
            // parseBoolean yields false for null or for anything other than "true" in any case, so
            // sound stays off unless the page asks for it.
            useSound = Boolean.parseBoolean(readParameter(this, hashParams, "sound"));
        }
        else {
            useSound = chkSound.getState();
        }
        // The flag is stored back as "true" or "false" so that Toggle Sound can flip it later.
        hashParams.put("sound", String.valueOf(useSound));
        system.init(hashParams, hashKeys);
        // build contextual menu
        buildMenu();
        add(menu);

        // The emulator receives keyboard and mouse events directly from the AWT
        addKeyListener(system);
        addMouseListener(system);
        addMouseListener(this);
        setVisible(true);

        readParameter(this, hashParams, "driver");
        String tmpBIOSPath = readParameter(this, hashParams, "bios");
        String filename = readParameter(this, hashParams, "rom");
        readParameter(this, hashParams, "loadRomURL");
        String tmpROMPath = system.romPath;

        // The BIOS is optional. A null or empty path skips it, and a failed load does not stop the
        // ROM loading below.
        if ((tmpBIOSPath != null) && (!tmpBIOSPath.equalsIgnoreCase("")))
        if (loadBios(tmpBIOSPath)) {
        	System.out.println("BIOS " + tmpBIOSPath + " successfully loaded");
    	}

        // system.romPath is read after system.init above has run.
        if (tmpROMPath != null) {
        	if (loadRom(tmpROMPath) == true)
        		System.out.println("Parent ROM " + tmpROMPath + " successfully loaded");
        }


        // A null filename loads the embedded ROM and counts as success. The emulator is reset and
        // its thread started only when the ROM loads. On failure run returns with no emulation
        // thread.
        if (loadRom(filename) == true) {
        	System.out.println("ROM " + filename + " successfully loaded");
        	system.reset();

    		if (!isApplet)
    			system.status = 3;
    		else
    			system.status = 3;

    		while (system.status != 3) {
    			repaint();
    			try {
    				Thread.currentThread().sleep(50);
    			} catch (Exception E) {}
    		}
       		// The thread is kept in _thread so the next run() can join it before starting again.
       		system.running = true;
       		_thread = new Thread(system);
            _thread.start();
        }
    }

    /**
     * Stop the emulation thread
     * */
    public final void stop()   {
	    // The emulator and its thread are kept: the next start joins the thread and runs again.
	    system.running = false;
	    isInited = false;
	    System.gc();
    }


    /**
     * Load the BIOS
     * @param filename File name, as a String, of the BIOS to load
     * @return True upon success
     */
    private boolean loadBios(String filename) {

	  URL romURL  = null;
      URLConnection conn = null;

      try {
        romURL     = new URL(new String(filename));
        System.out.println(romURL.toString());
        conn    = romURL.openConnection();
        // The connection is opened and closed here only so that an unreachable or malformed URL
        // fails before any loading starts. The data itself is then read through a fresh openStream
        // below.
        conn.getContentLength();
        conn.getInputStream().close();
      } catch(Exception e) {
        System.out.println("Error - Problem opening URL : ");
        System.out.println(e.getMessage());
        return false;
      }
      try {
          // The "zip" extension is matched ignoring case. Any other extension is passed on as a
          // raw stream.
          if( SystemUtils.getExtension(filename.toString()).equalsIgnoreCase("zip") )
    	  {
    		  /* Load a complete ZipInputStream */
    		  ZipInputStream zip = new ZipInputStream(romURL.openStream());
    		  if( !system.loadZipStream(zip) ) return false;
    	  }
    	  else
    	  {
    		  /* Load the raw stream */
              if( !system.loadStream(romURL.openStream()) ) return false;
    	  }
      } catch (IOException e) {
        System.out.println("Error while reading BIOS file");
        return false;
      }
      return true;
    }

    /**
     * Load a ROM
     * @param filename File name, as a String, of the ROM to load
     * @return True upon success
     */
    private boolean loadRom(String filename) {
	  URL romURL = null;
      URLConnection conn = null;

      // With no ROM name, the emulator falls back to the rom.dat resource bundled next to this
      // class.
      if(filename == null)
      {
    	System.out.println("Unable to fetch ROM filename, trying to load embedded rom...");
        InputStream is;
        is = getClass().getClassLoader().getResourceAsStream("potato/system/rom.dat");
        system.loadRomStream(is);
    	return true;
      }

      try {
        romURL   = new URL(new String(filename));
        System.out.println(romURL.toString());
        conn     = romURL.openConnection();
        // This is -1 when the server does not report a length.
        romSize  = conn.getContentLength();
        conn.getInputStream().close();
      } catch(Exception e) {
        System.out.println("Error - Problem opening URL : ");
        System.out.println(e.getMessage());
        return false;
      }
      try {
          if( SystemUtils.getExtension(filename.toString()).equalsIgnoreCase("zip") )
    	  {
    		  /* Load a complete ZipInputStream */
    		  ZipInputStream zip = new ZipInputStream(romURL.openStream());
    		  if( !system.loadRomFromZip(zip) ) return false;
    	  }
    	  else
    	  {
    		  /* We have to store the ROM name for the driver */
    		  if( !system.loadRomNamed(filename.toString(), romURL.openStream()) ) return false;
    	  }
      } catch (IOException e) {
        System.out.println("Error while reading ROM file");
        return false;
      }

      return true;
    }

    /**
     * ActionListener implementation - used by our PopupMenu
     */
    public final void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if (src == menu) {
        	boolean soundEnabled;
        	String cmd = e.getActionCommand();
        	System.out.println("Command asked : " + cmd);
            if(cmd.equalsIgnoreCase("Change Controls"))
            {
                Frame fr;

                fr = isApplet ? SystemUtils.findFrame(this) : frame;
            	KeyConfigDialog dlgKeys = new KeyConfigDialog(fr, true, hashKeys);
            	dlgKeys.setVisible(true);
            	requestFocus();
            }
            else if(cmd.equalsIgnoreCase("Load State"))
            {
            	System.out.println("Load State = " + system.loadState());
            }
            else if(cmd.equalsIgnoreCase("Save State"))
            {
            	System.out.println("Save State = " + system.saveState());
            }
            else if(cmd.equalsIgnoreCase("Take screenshot"))
            {
            	System.out.println("Take Screenshot = " + system.saveScreenshot());
            }
            else if(cmd.equalsIgnoreCase("Reset"))
            {
                system.reset();
            }
            else if(cmd.equalsIgnoreCase("Toggle Sound"))
            {
                soundEnabled = !Boolean.parseBoolean((String) hashParams.get("sound"));
                hashParams.put("sound",String.valueOf(soundEnabled));
                system.driver.setSoundEmulate(soundEnabled);
                }
            else if(cmd.equalsIgnoreCase("Cheats"))
            {
              boolean supportsActionReplay = PotatoDriver.supportsActionReplayCheats();
              System.out.println("Action Replay cheat requested, supported=" + supportsActionReplay);
              // Closing a dialog disposes it, so a modal one returns and the branch runs on.
              WindowAdapter closer = new WindowAdapter() {
                public void windowClosing(WindowEvent we) { we.getWindow().dispose(); }
              };
              if(!supportsActionReplay)
              {
                Dialog d = new Dialog(frame, "Action Replay codes", true);
                d.setLayout(new FlowLayout());
                d.add(new Label("This system does NOT support Action Replay, sorry !"));
                d.addWindowListener(closer);
                d.pack();
                d.setLocation(100, 100);
                d.setVisible(true);
              }
              else
              {
                Dialog d = new Dialog(frame, "Action Replay codes", false);
                d.setLayout(new FlowLayout());
                d.add(new Label("Action Replay cheats"));
                d.addWindowListener(closer);
                d.pack();
                d.setLocation(100, 100);
                d.setVisible(true);
              }

      	      system.driver.addActionReplayCheat("00DE-0199", true);

      	      boolean supportsGameGenie = PotatoDriver.supportsGameGenieCheats();
              System.out.println("Game Genie cheat requested, supported=" + supportsGameGenie);

      	      boolean supportsCustom = PotatoDriver.supportsCustomCheats();
              System.out.println("Custom cheat requested, supported=" + supportsCustom);

            }

            else if(cmd.equalsIgnoreCase("Copyright info"))
            {
            	System.out.println("This applet is property of arcade-site.example.\n"+
                                               "It cannot be used on any other website without our written permission.\n"+
                                               "Emulation engine written by Alex Martin, Sam Porter, and Lee Carter (2002 - 2005).");
            }

            // Any menu command ends the pause that the right click started.
            system.repaintRequested = false;
            system.status = 3;
            return;
      }

      if (src == btnOk) {
    	// Both a driver and a renderer must be selected. Otherwise the click is ignored and main
    	// keeps waiting.
    	if (driverList.getSelectedIndex() == -1 || rendererList.getSelectedIndex() == -1)
                return;
    	putIfNotNull(hashParams, "driver", driverList.getSelectedItem());
    	putIfNotNull(hashParams, "renderer", rendererList.getSelectedItem());
        putIfNotNull(hashParams, "rom", "file:///" + SystemUtils.chooseOpenFile("Load ROM file"));
        // Column 4 of the driver table holds the BIOS name. A null there skips the BIOS prompt.
        String biosName = PotatoEmulator.driverTable[driverList.getSelectedIndex()][4];
        if (biosName != null) {
          putIfNotNull(hashParams, "bios", "file:///" + SystemUtils.chooseOpenFile("Load BIOS file"));
        }
        // The selection panels are removed and the parameters stored before the flag is set. The
        // main thread calls start as soon as it sees the flag, and run reads these entries.
        removeAll();
    	btnOkPushed = true;
      } else if (src == btnConfigControls) {
    	  // The dialog edits hashKeys directly, so no reference needs to be kept
    	  new KeyConfigDialog(frame, true, hashKeys).setVisible(true);
      }
    }

    /**
     * Implementation of the MouseListener interface, used to handle the popup menu
     * */
    public final void mouseClicked(MouseEvent e) {
    	// A left click leaves the splashscreen or the pause. A right click pauses and opens the
    	// menu.
    	switch( e.getButton() )
    	{
    	case MouseEvent.BUTTON1:
    		switch(system.status)
    		{
    		case 2: // splashscreen
    			system.status = 3;
    			break;
    		case 4: // paused
    			system.repaintRequested = false;
    	        system.status = 3;
    	        break;
    		default:
    			break;
    		}
    		break;
        case MouseEvent.BUTTON3:
    		// The menu only exists once run has built it, so a right click before then does
    		// nothing.
    		if( menu != null )
            {
    			// Pause Emulator
    			system.repaintRequested = true;
        		// Status 4 makes paint draw "PAUSED", and the repaint shows it before the menu
        		// opens.
        		system.status = 4;
    	        repaint();

    	        // Show Menu
                menu.show(e.getComponent(), e.getX(), e.getY());
            }
       		break;
        }
    }

    public final void mousePressed(MouseEvent e) { }

    public final void mouseReleased(MouseEvent e) { }

    public final void mouseEntered(MouseEvent e) { }

    public final void mouseExited(MouseEvent e) { }

    /*
     * WindowEvent implementation
     */
    public final void windowDeactivated(WindowEvent e) {
    	frame.repaint();
    }

    public final void windowActivated (WindowEvent e) {
    	frame.repaint();
    }

    public final void windowDeiconified(WindowEvent e)
    {
    	frame.repaint();
    }

    public final void windowIconified(WindowEvent e)
    {
    	frame.repaint();
    }

    public final void windowOpened(WindowEvent e)
    {
    	frame.repaint();
    }

    public final void windowClosed(WindowEvent e)
    {
    	frame.repaint();
    }

    public final void windowClosing(WindowEvent e)
    {
    	frame.repaint();
    	// Closing the application window disposes the frame and ends the whole VM.
    	if (frame != null) {
    		frame.setVisible(false);
            frame.dispose();
            destroy();
            System.exit(0);
        }
    }
    /*
     * ComponentEvent implementation
     */
    public final void componentHidden(ComponentEvent e) {}
    public final void componentMoved(ComponentEvent e) {}
    public final void componentResized(ComponentEvent e) {}
    public final void componentShown(ComponentEvent e) {}

}
