import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the game once in this JVM, as the emulator starts it, and reads the canvas. */
final class Game
{
	static Midlet midlet;
	static RhythmCanvas canvas;

	/** The canvas, showing the song list. */
	static synchronized RhythmCanvas songList() throws Exception
	{
		if(canvas == null)
		{
			Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Midlet"});
			midlet = (Midlet)MIDletBridge.getCurrentMIDlet();
			// setCurrent takes effect on the emulator's event thread
			waitFor(() -> Display.getDisplay(midlet).getCurrent() != null);
			canvas = (RhythmCanvas)Display.getDisplay(midlet).getCurrent();
		}
		return canvas;
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	static void waitFor(Check check) throws Exception
	{
		for(long end = System.currentTimeMillis() + 10000; !check.ok();)
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out");
			}
			Thread.sleep(10);
		}
	}

	static Object get(String name) throws Exception
	{
		Field f = RhythmCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}
}
