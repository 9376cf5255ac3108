/*
 * Stand-in for the phone's media player, a device: MicroEmulator 2.0.4's Manager.createPlayer(String)
 * returns null. This Manager plays no sound. Its Player reads the audio's length and keeps the media
 * time on a clock that runs while it is started; when the clock reaches the length, the player stops
 * and tells its listeners END_OF_MEDIA. It shadows microemu-midp's Manager on the start's and the
 * tests' classpaths and stays out of the MIDlet JAR.
 */
package javax.microedition.media;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class Manager
{
	private static final Timer clock = new Timer("media clock", true);

	public static Player createPlayer(String locator) throws IOException, MediaException
	{
		InputStream in = Connector.openInputStream(locator);
		try
		{
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new BufferedInputStream(in));
			return new ClockPlayer((long)(format.getFrameLength() * 1000000.0 / format.getFormat().getFrameRate()));
		}
		catch(UnsupportedAudioFileException e)
		{
			throw new MediaException(e.getMessage());
		}
		finally
		{
			in.close();
		}
	}

	private static final class ClockPlayer implements Player
	{
		private final long length;
		private final Vector listeners = new Vector();
		private int state = UNREALIZED;
		/** media time in microseconds when the clock last started or was set */
		private long time;
		private long startedAt;
		private TimerTask end;

		ClockPlayer(long length)
		{
			this.length = length;
		}

		public synchronized void realize()
		{
			closed();
			if(state == UNREALIZED)
			{
				state = REALIZED;
			}
		}

		public synchronized void prefetch()
		{
			realize();
			if(state == REALIZED)
			{
				state = PREFETCHED;
			}
		}

		public synchronized void start()
		{
			prefetch();
			if(state == PREFETCHED)
			{
				state = STARTED;
				startedAt = System.nanoTime();
				schedule();
			}
		}

		public synchronized void stop()
		{
			closed();
			if(state == STARTED)
			{
				time = getMediaTime();
				state = PREFETCHED;
				end.cancel();
			}
		}

		public synchronized void deallocate()
		{
			stop();
			if(state == PREFETCHED)
			{
				state = REALIZED;
			}
		}

		public synchronized void close()
		{
			if(state == STARTED)
			{
				end.cancel();
			}
			state = CLOSED;
		}

		public synchronized long setMediaTime(long now)
		{
			closed();
			time = Math.max(0, Math.min(now, length));
			if(state == STARTED)
			{
				end.cancel();
				startedAt = System.nanoTime();
				schedule();
			}
			return time;
		}

		public synchronized long getMediaTime()
		{
			if(state != STARTED)
			{
				return time;
			}
			return Math.min(length, time + (System.nanoTime() - startedAt) / 1000);
		}

		public synchronized int getState()
		{
			return state;
		}

		public void addPlayerListener(PlayerListener playerListener)
		{
			listeners.addElement(playerListener);
		}

		public void removePlayerListener(PlayerListener playerListener)
		{
			listeners.removeElement(playerListener);
		}

		private void closed()
		{
			if(state == CLOSED)
			{
				throw new IllegalStateException("closed");
			}
		}

		private void schedule()
		{
			end = new TimerTask()
			{
				public void run()
				{
					synchronized(ClockPlayer.this)
					{
						if(end != this || state != STARTED)
						{
							return;
						}
						time = length;
						state = PREFETCHED;
					}
					Object[] each = listeners.toArray();
					for(int i = 0; i < each.length; i++)
					{
						((PlayerListener)each[i]).playerUpdate(ClockPlayer.this, PlayerListener.END_OF_MEDIA, new Long(time));
					}
				}
			};
			clock.schedule(end, (length - time) / 1000);
		}

		public long getDuration()
		{
			return TIME_UNKNOWN;
		}

		public String getContentType()
		{
			return null;
		}

		public void setLoopCount(int count)
		{
		}

		public Control[] getControls()
		{
			return null;
		}

		public Control getControl(String controlType)
		{
			return null;
		}
	}
}
