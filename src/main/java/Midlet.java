/*
 * Creates one RhythmCanvas, shows it, and leaves all game work to it; exitApp ends the MIDlet,
 * while pause and destroy do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet
{
	private RhythmCanvas canvas;

	static
	{
		new Command("OK", Command.OK, 0);
		new Command("EXIT", Command.EXIT, 1);
	}
	
	public void exitApp() 
	{
		notifyDestroyed();
	}

	public void startApp() 
	{	
		// startApp runs again after each resume, so the null check keeps the first canvas and its
		// thread.
		if(canvas == null)
		{
			canvas = new RhythmCanvas();
			Display.getDisplay(this).setCurrent(this.canvas);
		}
	}

	public void pauseApp() {}

	public void destroyApp(boolean unconditional) {}

}
