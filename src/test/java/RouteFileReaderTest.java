/*
 * Reads charts with RouteFileReader. One test takes a real chart's cycle, records, picture names
 * and audio path. The other builds a chart whose picture name climbs out of its folder, which must
 * be refused with that name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import org.junit.Test;

public class RouteFileReaderTest
{
	static final String FOLDER = "file:///e:/Diva/031.裏表ラバーズ/";

	@Test
	public void readsTheChartIntoScreenRecords() throws Exception
	{
		// Boots the emulator so file URLs resolve to its file system.
		Game.songList();
		// 240 by 320 is the screen size the records' coordinates are mapped to.
		RouteFileReader chart = new RouteFileReader(FOLDER + "裏表ラバーズ_FUCK.pdm", 240, 320);
		assertEquals(1000, chart.cycle);
		assertEquals(7, chart.records.length);
		assertArrayEquals(new int[] {-10000, 0, 0, 0, 0, 0}, chart.records[0]);
		// grid (6, 2) and direction point (100, 200) on 240x320; the end point 50 px from the note
		assertArrayEquals(new int[] {1000, 0, 176, 69, 126, 67}, chart.records[1]);
		assertEquals(988888888, chart.records[5][0]);
		assertEquals(99999999, chart.records[6][0]);
		assertArrayEquals(new String[] {FOLDER + "bg.png"}, chart.names);
		assertEquals(FOLDER + "song.wav", chart.audioPath);
	}

	@Test
	public void refusesANameThatLeavesTheChartsFolder() throws Exception
	{
		Game.songList();
		ByteArrayOutputStream chart = new ByteArrayOutputStream();
		// Each string goes out as UTF-16LE with a terminating zero, and null marks where the block
		// of numbers goes.
		for(String s : new String[] {"", "", "", "", "cover.png", "song.wav", null, "..\\bg.png"})
		{
			if(s == null)
			{
				// five ints, the tempo third, then the first picture's time
				chart.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, -16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
				continue;
			}
			chart.write((s + "\0").getBytes("UTF-16LE"));
		}
		chart.write(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1});
		// Written into the emulator's Diva folder so the file URL below reaches it.
		try(FileOutputStream out = new FileOutputStream(System.getProperty("user.home") + "/.microemulator/filesystem/e:/Diva/up.pdm"))
		{
			chart.writeTo(out);
		}
		try
		{
			new RouteFileReader("file:///e:/Diva/up.pdm", 240, 320);
			fail();
		}
		catch(IllegalArgumentException e)
		{
			// The exception's message carries the offending name.
			assertEquals("..\\bg.png", e.getMessage());
		}
	}
}
