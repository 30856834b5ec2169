/*
 * MIDlet entry that builds one game canvas on first start and runs it on its own thread, later
 * starts reshow and resume it, and destroy saves seed data once a save is loaded.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOFD extends MIDlet
{
	static GloftSOFD instance = null;
	static GameCanvas game = null;
	static Display display = null;
	
	public GloftSOFD()
	{
		instance = this;
	}

	public final void startApp()
	{
		if(display == null)
		{
			display = Display.getDisplay(this);
		}
		// A non-null canvas means startApp is running again after a pause, so the existing thread
		// is resumed rather than a second one started.
		if(game == null)
		{
			game = new GameCanvas();
			display.setCurrent(game);
			new Thread(game).start();
		}
		else
		{
			display.setCurrent(game);
			game.resume();
		}
	}

	public final void pauseApp()
	{
		notifyPaused();

		game.pause();
	}

	public final void destroyApp(boolean unconditional)
	{
		// The canvas is null if destroy comes before any start.
		if(game != null && GameCanvas.saveLoaded)
		{
			GameCanvas.saveSeedRecord(true);
		}
		notifyDestroyed();
	}
}
