import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSOFD extends MIDlet
{
	static GloftSOFD instance = null;
	static e game = null;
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
		// Only the first start creates the game and its thread; a resume reuses them, so no second
		// thread starts.
		if(game == null)
		{
			game = new e();
			display.setCurrent(game);
			new Thread(game).start();
		}
		else
		{
			display.setCurrent(game);
			game.b();
		}
	}

	public final void pauseApp()
	{
		notifyPaused();

		game.c();
	}

	public final void destroyApp(boolean unconditional)
	{
		// Skipped if destroyed before any startApp created the game.
		if(game != null && e.co)
		{
			e.b(true);
		}
		notifyDestroyed();
	}
}
