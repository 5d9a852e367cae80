/*
 * Starts the game once and hands control to GameScreen. The first startApp shows the screen and
 * its title and starts its thread, and later calls only show the screen again. pauseApp forwards
 * to pauseGame, and quit stops the music before it exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIDletEntry extends MIDlet
{
    private Display display = Display.getDisplay(this);
    private GameScreen game = new GameScreen(this);
    private static boolean firstRun = true;
    
    public void startApp()
    {
        // firstRun is static, so the game thread is started only once per run.
        if (firstRun)
        {
            firstRun = false;
            display.setCurrent(game);
            game.showTitleScreen();
            
            new Thread(game).start();
        }
        else
        {
            display.setCurrent(game);
        }
    }
    
    public void destroyApp(boolean unconditional) {}

    public void pauseApp()
    {
        game.pauseGame();
    }
    
    public final void quit()
    {
        try 
        {
            if (GameScreen.music != null)
            {
                GameScreen.music.stop();
            }
        }
        catch (Exception ignore) {}
        
        try 
        {
            destroyApp(true);
        }
        catch (Exception ignore) {}
        
        notifyDestroyed();
    }
}
