import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

// Runs the launcher as its users do, a java process of its own, on the X server that .ci/run
// starts (Xorg's dummy driver, 1024x768 and the other modes in .ci/xorg.conf).
@Timeout( value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD )
class BAppLauncherTest
{
    // The example applet as the tests launch it: -Dw and -Dh set its size, it tells when init
    // and start run, and once painted, focused (or after 5 s) and the launcher's main has
    // returned, it prints where its frame ended up. With -Dclose it then closes its window.
    public static class Probe extends ExampleApplet
    {
        Thread launcher;
        boolean painted;
        
        public Probe()
        {
            width = Integer.getInteger( "w", width );
            height = Integer.getInteger( "h", height );
        }
        
        public void init()
        {
            System.out.println( "init" );
        }
        
        public void start()
        {
            System.out.println( "start" );
            launcher = Thread.currentThread();
        }
        
        public void paint( Graphics g )
        {
            super.paint( g );
            if( !painted )
                new Thread( this::report ).start();
            painted = true;
        }
        
        void report()
        {
            try
            {
                launcher.join();
                // ESC only reaches the applet once it has the focus that the launcher asks for.
                for( int i = 0; i < 500 && !isFocusOwner(); i++ )
                    Thread.sleep( 10 );
            }
            catch( InterruptedException e )
            {
                return;
            }
            Frame frame = (Frame)getParent();
            Point at = getLocationOnScreen();
            DisplayMode mode = getGraphicsConfiguration().getDevice().getDisplayMode();
            System.out.println( "shown focused=" + isFocusOwner() + " undecorated=" + frame.isUndecorated() + " frame=" + frame.getX() + "," + frame.getY() + " "
                    + frame.getWidth() + "x" + frame.getHeight() + " applet=" + at.x + "," + at.y + " " + getWidth() + "x" + getHeight()
                    + " screen=" + mode.getWidth() + "x" + mode.getHeight()
                    + " bg=" + Integer.toHexString( frame.getBackground().getRGB() & 0xffffff ) + " title=" + frame.getTitle() );
            if( Boolean.getBoolean( "close" ) )
                Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) );
        }
    }
    
    static final String PROBE = "BAppLauncherTest$Probe";
    
    Process launched;
    
    @AfterEach
    void killLeftovers()
    {
        ProcessHandle.current().descendants().forEach( ProcessHandle::destroy );
    }
    
    @Test
    void helpOrTooFewArgumentsPrintUsageAndExit1() throws Exception
    {
        for( String[] args : new String[][] { { "-h", "-f" }, { "-applet" } } )
        {
            Process p = launch( args );
            assertTrue( output( p ).startsWith( "usage: java -cp applaunch.jar;<user.jar> BAppLauncher [options] -applet <UserClassName>\n" ) );
            assertEquals( 1, p.waitFor() );
        }
    }
    
    @Test
    void windowedLaunchCentresATitledFrameOfTheAppletsSizeAndEscQuits() throws Exception
    {
        assertShown( "launching " + PROBE + "...\ninit\nstart\nshown focused=true undecorated=false frame=192,144 640x480 "
                + "applet=192,144 640x480 screen=1024x768 bg=ff0000 title=my big window\n",
                "-title", "my big window", "-bg", "ff0000", "-applet", PROBE );
        escQuitsAndRestoresTheMode( launched );
    }
    
    @Test
    void closingTheWindowQuits() throws Exception
    {
        assertShown( "launching " + PROBE + "...\ninit\nstart\nshown focused=true undecorated=false frame=192,144 640x480 "
                + "applet=192,144 640x480 screen=1024x768 bg=0 title=" + PROBE + "\n", "-Dclose=true", "-applet", PROBE );
        assertEquals( 0, launched.waitFor() );
    }
    
    @Test
    void failedLaunchPrintsTheTraceAndExits1() throws Exception
    {
        String[][] cases = {
                { "java.lang.ClassNotFoundException: NoSuchApplet", "-applet NoSuchApplet" },
                { "java.lang.ClassCastException", "-applet java.lang.Object" },
                { "java.lang.NumberFormatException", "-bg red -applet " + PROBE } };
        for( String[] c : cases )
        {
            Process p = launch( c[1].split( " " ) );
            String out = output( p );
            assertTrue( out.contains( c[0] ) && out.contains( "\tat BAppLauncher.main(BAppLauncher.java:" ), out );
            assertEquals( 1, p.waitFor() );
        }
    }
    
    @Test
    void fullscreenPicksTheBestMatchingModeAndCentresTheApplet() throws Exception
    {
        // A 1000-wide applet has equal width slack in 1024x768 and 1024x576, and the later one
        // wins. A square one is matched on height, where 800x600 fits it exactly. No mode fits
        // 2000x2000, so the last one listed is used.
        String[][] cases = {
                { "-Dw=1000", "-Dh=300", "1024x576", "frame=0,0 1024x576 applet=12,138 1000x300 screen=1024x576" },
                { "-Dw=600", "-Dh=600", "800x600", "frame=0,0 800x600 applet=100,0 600x600 screen=800x600" },
                { "-Dw=2000", "-Dh=2000", "640x480", "frame=0,0 640x480 applet=-680,-760 2000x2000 screen=640x480" } };
        for( String[] c : cases )
        {
            assertShown( "launching " + PROBE + "...\ninit\nstart\nchecking display modes...\nbest match screen res: " + c[2]
                    + "\nshown focused=true undecorated=true " + c[3] + " bg=0 title=" + PROBE + "\n", c[0], c[1], "-f", "-applet", PROBE );
            escQuitsAndRestoresTheMode( launched );
        }
    }
    
    @Test
    void givenScreenSizeIsFullscreenInThatMode() throws Exception
    {
        assertShown( "launching " + PROBE + "...\ninit\nstart\nshown focused=true undecorated=true frame=0,0 800x600 applet=80,60 640x480 "
                + "screen=800x600 bg=ff title=" + PROBE + "\n", "-sw", "800", "-sh", "600", "-bg", "0000ff", "-applet", PROBE );
        assertEquals( Color.blue, new Robot().getPixelColor( 0, 0 ) );
        escQuitsAndRestoresTheMode( launched );
        
        Process p = launch( "-sw", "700", "-sh", "500", "-applet", PROBE );
        assertTrue( output( p ).contains( "java.lang.IllegalArgumentException: Invalid display mode" ) );
        assertEquals( 1, p.waitFor() );
    }
    
    // Starts the launcher with these arguments, but for the -D ones, which go to java for the
    // probe.
    private static Process launch( String... args ) throws IOException
    {
        List<String> command = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java",
                "-cp", "target/classes" + File.pathSeparator + "target/test-classes", "BAppLauncher" ) );
        for( String arg : args )
            command.add( arg.startsWith( "-D" ) ? 1 : command.size(), arg );
        return new ProcessBuilder( command ).redirectErrorStream( true ).start();
    }
    
    private static String output( Process p ) throws IOException
    {
        return new String( p.getInputStream().readAllBytes() );
    }
    
    // Launches the probe and checks what the launcher prints up to its "shown" line. With no
    // window manager, a frame now and then comes up unfocused or reports a stale position, so a
    // launch that prints otherwise is tried again, up to three times in all.
    private void assertShown( String expected, String... args ) throws Exception
    {
        launched = launch( args );
        String out = untilShown( launched );
        for( int tries = 1; tries < 3 && !out.equals( expected ); tries++ )
        {
            launched.destroy();
            launched.waitFor();
            launched = launch( args );
            out = untilShown( launched );
        }
        assertEquals( expected, out );
    }
    
    // Reads what the launcher prints up to the probe's "shown" line.
    private static String untilShown( Process p ) throws IOException
    {
        BufferedReader in = p.inputReader();
        StringBuilder out = new StringBuilder();
        for( String line = in.readLine(); line != null; line = in.readLine() )
        {
            out.append( line ).append( '\n' );
            if( line.startsWith( "shown" ) )
                break;
        }
        return out.toString();
    }
    
    private static void escQuitsAndRestoresTheMode( Process p ) throws Exception
    {
        Robot robot = new Robot();
        robot.keyPress( KeyEvent.VK_ESCAPE );
        robot.keyRelease( KeyEvent.VK_ESCAPE );
        assertEquals( 0, p.waitFor() );
        DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
        assertEquals( "1024x768", mode.getWidth() + "x" + mode.getHeight() );
    }
}
