import java.awt.Color;
import java.awt.Graphics;

// The example applet: a user's class as the launcher runs it, 640x480 with a circle and a line
// of text.
public class ExampleApplet extends BApplet
{
    public ExampleApplet()
    {
        width = 640;
        height = 480;
    }
    
    public void paint( Graphics g )
    {
        g.setColor( Color.darkGray );
        g.fillRect( 0, 0, width, height );
        g.setColor( Color.orange );
        g.fillOval( width/2-100, height/2-100, 200, 200 );
        g.setColor( Color.white );
        g.drawString( "press ESC to quit", 10, 20 );
    }
}
