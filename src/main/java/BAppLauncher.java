/*
 * Launches a named applet class from the command line inside an AWT frame, either as a centred
 * fixed-size window or in full-screen exclusive mode with an optional display mode change. main
 * reads its options through getValueForKey and falls back to showUsage when there are fewer than
 * two arguments or -h is present. The applet is created by reflection, then initialised and
 * started before the frame is configured, shown and given key focus. Closing the window or
 * pressing Escape exits with status 0. Any exception during setup prints a trace and exits with
 * status 1.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class BAppLauncher extends Applet
{
    public static void main( String[] args )
    {
        // Two arguments is the minimum because -applet and its class name are both required.
        if (args.length < 2 || getValueForKey(args, "-h", false, false) != "")
        {
            showUsage();
        }
        else
        {
            String appName = getValueForKey(args, "-applet", true, false);
            if( appName != "" )
            {
		        System.out.println("launching "+appName+"...");
		        
	            try
	            {
	                // get basic screen info
	                GraphicsDevice gd =
	                        GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
	                GraphicsConfiguration gc = gd.getDefaultConfiguration();
	                DisplayMode mode = gd.getDisplayMode();
	                int currW = mode.getWidth();
	                int currH = mode.getHeight();
	                
	                // get bg colour/fullscreen width and height settings
	                String val = getValueForKey(args, "-bg", true, false);
	                // The value is parsed as base 16, so "ff0000" gives 0xFF0000, bright red. A
	                // malformed value throws NumberFormatException, which reaches the catch below
	                // and exits with status 1; the same holds for -sw and -sh.
	                Color bgcol = new Color(val.equals("") ? 0 : Integer.parseInt(val, 16));
	                val = getValueForKey(args, "-sw", true, false);
	                int userW = val.equals("") ? 0 : Integer.parseInt(val);
	                val = getValueForKey(args, "-sh", true, false);
	                int userH = val.equals("") ? 0 : Integer.parseInt(val);
	                
	                // if a full screen width and height is set explicitly, then default to -f
	                // 'cause it means they really want that anyways. else check it we find -f.
	                boolean isFullScreen =
	                        (!getValueForKey(args, "-f", false, false).equals("")) ||
	                        (userW > 0 && userH > 0);
	                
		            // create our window and name it as the applet
	                val = getValueForKey(args, "-title", true, true);
	                // Words after -title are joined until the next option, so "-title My Game -f"
	                // gives "My Game".
	                String title = val.equals("") ? appName : val;
		            Frame frame = new Frame( title, gc );
		            
		            // launch the applet within the window
		            // The named class needs a public no-argument constructor and must be a
		            // BApplet. Otherwise this throws and the launcher exits with status 1.
		            BApplet applet = (BApplet)Class.forName(appName).newInstance();
                    applet.init();
                    applet.start();
                    
                    // AWT rejects setUndecorated once a frame is displayable, so this must run
                    // before setFullScreenWindow, pack or show.
                    frame.setUndecorated(isFullScreen);
	                frame.setBackground(bgcol);
		            frame.setLayout(null);
		            
		            // If full screen was requested but the device cannot do it, the frame falls
		            // through to the windowed branch.
		            if( gd.isFullScreenSupported() && isFullScreen )
		            {
		                gd.setFullScreenWindow( frame );
		                frame.hide();
		                if( gd.isDisplayChangeSupported() )
		                {
		                    // Giving only one of -sw and -sh still ends up here, and the
		                    // best-match search replaces both values.
		                    if( userW == 0 || userH == 0 )
		                    {
		                        System.out.println("checking display modes...");
		                        
		                        DisplayMode[] avail = gd.getDisplayModes();
		                        // If no mode is at least as large as the applet, the last mode in
		                        // the list is kept.
		                        int best = avail.length-1;
		                        int currx, curry;
		                        int minDiff = 1000000;
		                        // Only the applet's larger dimension is matched, choosing the mode
		                        // with the smallest non-negative excess. Because of the <= test, a
		                        // tie goes to the later mode. For a 640x480 applet and mode widths
		                        // 800, 640 and 1024, the excesses are 160, 0 and 384, so index 1
		                        // is chosen.
		                        if( applet.width > applet.height )
		                        {
			                        for( int i = 0; i < avail.length; i++ )
			                        {
			                            currx = avail[i].getWidth()-applet.width;
			                            if( currx >= 0 && currx <= minDiff )
			                            {
			                                best = i;
			                                minDiff = currx;
			                            }
			                        }
		                        }
		                        else
		                        {
			                        for( int i = 0; i < avail.length; i++ )
			                        {
			                            curry = avail[i].getHeight()-applet.height;
			                            if( curry >= 0 && curry <= minDiff )
			                            {
			                                best = i;
			                                minDiff = curry;
			                            }
			                        }
		                        }
		                                
		                        System.out.println("best match screen res: "+avail[best].getWidth()+"x"+avail[best].getHeight());
		                        userW = avail[best].getWidth();
		                        userH = avail[best].getHeight();
		                    }
		                    // The current bit depth is kept and the refresh rate is left to the
		                    // device.
		                    gd.setDisplayMode(
		                            new DisplayMode( userW, userH, mode.getBitDepth(), DisplayMode.REFRESH_RATE_UNKNOWN ));
		                }
		                else
		                {
		                    // The mode stays as it is, so the applet is centred on the current screen.
		                    userW = currW;
		                    userH = currH;
		                }
		                // The null layout set earlier lets setBounds place the applet by hand
		                // instead of having a layout manager stretch it.
		                frame.add(applet);
		                // This centres the applet on the screen. An 800x600 screen with a
		                // 640x480 applet gives an offset of (80,60).
		                applet.setBounds(
		                        (userW-applet.width)/2,
		                        (userH-applet.height)/2,
		                        applet.width, applet.height);
		                frame.setLocation(0,0);
		            }
		            else
		            {
		                // The layout is replaced so that pack can size the frame from the applet's
		                // preferred size, plus any window borders.
		                frame.setLayout( new BorderLayout() );
		                frame.setResizable( false );
		                frame.add(applet);
		                frame.pack();
		                // This centres the window on the current mode. A 660x520 frame on a
		                // 1920x1080 screen lands at (630,280).
		                frame.setLocation(
		                        (currW-frame.getWidth())/2,
		                        (currH-frame.getHeight())/2 );
		            }
		            
		            frame.show();
		            // Focus goes to the applet so that the Escape listener below receives key
		            // events.
		            applet.requestFocus();
		            
		
		            frame.addWindowListener(new WindowAdapter()
		            {
		                public void windowClosing( WindowEvent e )
		                {
		                    System.exit(0);
		                }
		            });
		            applet.addKeyListener(new KeyAdapter()
		            {
		                public void keyPressed( KeyEvent e )
		                {
		                    if( e.getKeyCode() == KeyEvent.VK_ESCAPE )
		                        System.exit(0);
		                }
		            });
		        }
		        catch( Exception e )
		        {
		            e.printStackTrace();
		            System.exit(1);
		        }
            }
        }
    }
    
    /**
     * Finds key in args and returns its value, or "" when the key is absent. In value mode, the
     * key must not be the last argument; otherwise "" is returned. The following argument is
     * returned, and with multPossible the later arguments are appended with spaces up to the next
     * one starting with "-". In flag mode, the matching argument itself is returned, so any
     * non-empty result means the flag is present. The first occurrence of the key wins.
     */
    private static String getValueForKey( String[] args, String key, boolean valueInNextArg, boolean multPossible )
    {
        if( valueInNextArg )
        {
            for( int i = 0; i < args.length-1; i++ ) if( args[i].equals(key) )
            {
                String val = args[i+1];
                if( multPossible )
                {
                    // collect following words up to the next option
                    for( int j = i+2; j < args.length; j++ )
                    {
                        if( args[j].startsWith("-") )
                            break;
                        val += " "+args[j];
                    }
                }
                return val;
            }
            return "";
        }
        else
        {
            for( int i = 0; i < args.length; i++ ) if( args[i].equals(key) ) return args[i];
            return "";
        }
    }
    
    /**
     * Prints the option summary and exits with status 1, including when -h was asked for
     * explicitly.
     */
    private static void showUsage()
    {
        System.out.println("usage: java -cp applaunch.jar;<user.jar> BAppLauncher [options] -applet <UserClassName>");
        System.out.println("    -h          show this help message");
        System.out.println("    -title      set window title (omitted in fullscreen mode)");
        System.out.println("    -f          fullscreen mode");
        System.out.println(
                "\nthe following options are only valid if fullscreen mode is active:");
        System.out.println(
                "    -sw         set desired screen width in pixels for fullscreen");
        System.out.println(
                "                (automatically sets -f option)");
        System.out.println(
                "    -sh         desired screen height in pixels...");
        System.out.println(
                "                *if fullscreen mode is enabled, but no screen size is set explicitly,");
        System.out.println(
                "                the app will attempt a best match");
        System.out.println(
		        "    -bg 123456  background/border colour in 6-digit hex format (eg. ff0000 for bright red)");
        System.out.println(
                "\npress ESC or ALT+F4 (win) or COMMAND+Q (OSX) to quit application.");
        
        System.exit(1);
    }
}
