/*
 * Entry point that builds one game screen, shows it and runs it on its own thread; later starts
 * only show it again, while pause and destroy pass on to static methods of Engine.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class tnawrestling
  extends MIDlet
{
  public static Engine game;
  public static Display display;
  
  public final void startApp()
  {
    // Resuming after a pause reuses the existing game, so no second thread is started.
    if (game == null)
    {
      display = Display.getDisplay(this);
      game = new Engine(this, display);
      display.setCurrent(game);
      new Thread(game).start();
    }
    else
    {
      display = Display.getDisplay(this);
      display.setCurrent(game);
    }
  }
  
  public final void pauseApp()
  {
    if (Engine.idleLimitMs <= 0) {
      if (game != null) {
        Engine.pauseGame();
      }
    }
  }
  
  public final void destroyApp(boolean unconditional)
  {
    if (game != null) {
      Engine.stopGame();
    }
  }
}
