import java.applet.Applet;
import java.awt.Dimension;

// The base class of a user's applet. A subclass sets width and height, and the launcher sizes,
// centres and shows it at that size.
public class BApplet extends Applet
{
    public int width;
    public int height;
    
    public Dimension getPreferredSize()
    {
        return new Dimension( width, height );
    }
}
