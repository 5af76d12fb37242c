import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet
{
  // The canvas height in full-screen mode, set before the first stage loads:
  static int screenSize;

  private Helmet2D canvas;

  protected void startApp()
  {
    // MIDP may call startApp again after pauseApp. The canvas and its thread are only created the
    // first time.
    if (canvas == null)
    {
      canvas = new Helmet2D();
      canvas.start();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp()
  {
  }

  protected void destroyApp(boolean unconditional)
  {
    if (canvas != null)
    {
      canvas.stop();
    }
    ResourceLoader.closeStreams();
  }
}
