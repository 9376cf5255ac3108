import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots the game once in this JVM, as the emulator starts it, and reads and drives the canvas. */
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
		if((Integer)get("state") != 3)
		{
			// runs the song to its end
			player().setMediaTime(Long.MAX_VALUE);
			player().start();
			waitFor(() -> (Integer)get("state") == 3);
		}
		return canvas;
	}

	/** Starts the song on the given key from the song list. */
	static RhythmCanvas play(int keyCode) throws Exception
	{
		songList().keyPressed(keyCode);
		return canvas;
	}

	static Player player() throws Exception
	{
		return (Player)get("player");
	}

	/** Holds the song clock at ms and waits until the canvas has drawn there with the given note current. */
	static void hold(int ms, int note) throws Exception
	{
		player().stop();
		player().setMediaTime(ms * 1000L);
		waitFor(() -> (Integer)get("msgtime") == ms && (Integer)get("currentNoteIndex") == note);
	}

	static void press(int gameAction)
	{
		canvas.keyPressed(canvas.getKeyCode(gameAction));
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
		return field(name).get(canvas);
	}

	static void set(String name, int value) throws Exception
	{
		field(name).setInt(canvas, value);
	}

	private static Field field(String name) throws Exception
	{
		Field f = RhythmCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
