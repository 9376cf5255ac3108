/*
 * Parses a binary route file into screen-space records, image paths with per-image values, and an
 * audio path. The constructor reads the whole file, then walks it with one cursor through four
 * parts in a fixed order: six header strings, five header ints, an image table, and six-int
 * records. Both the image table and the record list end at an int of -1 or at the end of the data.
 * Resource names become paths under the file's own directory, and any ".." segment is rejected.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;

public final class RouteFileReader {
	/**
	 * Each row holds six ints. Slots 0 and 1 are kept as read, slots 2–3 are the start point and
	 * slots 4–5 the end point in screen pixels; row 0 and the last two rows are fixed marker rows.
	 */
	int[][] records;
	String audioPath;
	String[] names;
	/**
	 * period is header int 2 and cycle is 240000 / period, so a period of 500 gives a cycle of
	 * 480.
	 */
	int period, cycle;
	int percent = 50;
	/**
	 * Holds the int that precedes each image name, in the same order as names.
	 */
	private int[] values;

	public RouteFileReader(String fileName, int width, int height) throws IOException {
		byte[] file = null;
		char ch;
		int temp, start = 0, end = 0;
		StringBuffer buffer = new StringBuffer("");
		Vector recordSet = new Vector(200), imageSet = new Vector(100), periodSet = new Vector(
				100);
		String[] strings = new String[6];
		int[] ints = new int[5], record;
		int i, j, k;
		// Keeps the trailing slash, so a file name with no slash gives an empty prefix.
		String path = fileName.substring(0, fileName.lastIndexOf('/') + 1);

		recordSet.addElement(new int[] { -10000, 0, 0, 0, 0, 0 });
		InputStream stream = Connector.openInputStream(fileName);
		try {
			file = readAll(stream);
		} finally {
			stream.close();
		}
		// header strings: little-endian 16-bit characters, zero-terminated
		for (i = 0; i < 6; i++) {
			do {
				if ((temp = file[start++]) < 0) {
					temp += 0x100;
				}
				// The low byte is made unsigned first; the high byte is shifted as-is, and the
				// char cast drops its sign bits.
				if ((ch = (char) (temp + ((file[start++] << 8)))) != '\0') {
					buffer.append(ch);
				}
			} while (ch != '\0');
			strings[i] = buffer.toString();
			buffer.delete(0, buffer.length());
		}
		for (i = 0; i < 5; i++) {
			temp = 0;
			for (j = 0; j < 4; j++) {
				if ((end = file[start++]) < 0) {
					end += 0x100;
				}
				// Little-endian order: j << 3 gives shifts 0, 8, 16 and 24, so bytes 01 02 00 00
				// give 513.
				temp += (end) << (j << 3);
			}
			ints[i] = temp;
		}
		this.period = ints[2];
		cycle = 240000 / period;
		while (start < file.length) {
			temp = 0;
			for (j = 0; j < 4; j++) {
				if ((end = file[start++]) < 0) {
					end += 0x100;
				}
				temp += (end) << (j << 3);
			}
			if (temp == -1) {
				break;
			}
			end = temp;
			do {
				if ((temp = file[start++]) < 0) {
					temp += 0x100;
				}
				if ((ch = (char) (temp + ((file[start++] << 8)))) != '\0') {
					buffer.append(ch);
				}

			} while (ch != '\0');

			// Calls relativeName first, so a name with a ".." segment throws before it is stored.
			imageSet.addElement(path + relativeName(buffer.toString()));
			periodSet.addElement(new Integer(end));
			buffer.delete(0, buffer.length());
		}
		while (start < file.length) {
			record = new int[6];
			temp = 0;
			for (j = 0; j < 4; j++) {
				if ((end = file[start++]) < 0) {
					end += 0x100;
				}
				temp += end << (j << 3);
			}
			if (temp == -1) {
				break;
			}
			record[0] = temp;
			for (k = 1; k < 6; k++) {
				temp = 0;
				for (j = 0; j < 4; j++) {
					if ((end = file[start++]) < 0) {
						end += 0x100;
					}
					temp += (end) << (j << 3);
				}
				record[k] = temp;
			}
			// Worked example with width 240: raw slot 3 = 3 becomes 5, then x = 240 - 240 * 5 / 15
			// = 160.
			record[2] += 2;
			record[3] += 2;
			// map grid coordinates to screen coordinates
			temp = record[2];
			record[2] = width - width * record[3] / 15;
			record[3] = temp * height / 37;
			temp = record[4];
			record[4] = width - width * record[5] / 272;
			record[5] = temp * height / 484;
			// shorten the end point to a fixed length along the direction
			temp = percent * this.cycle / 1000;
			i = record[4] - record[2];
			j = record[5] - record[3];
			double length = Math.sqrt(((i * i) + (j * j)));
			record[4] = (int) (record[2] + i * temp / length);
			record[5] = (int) (record[3] + j * temp / length);
			recordSet.addElement(record);
		}
		strings[4] = path + relativeName(strings[4]).replace('\\', '/');
		audioPath = path + relativeName(strings[5]).replace('\\', '/');
		records = new int[recordSet.size() + 2][];
		for (k = 0; k < recordSet.size(); k++) {
			records[k] = (int[]) recordSet.elementAt(k);
		}
		// The array was sized two larger for these closing marker rows.
		records[k++] = new int[] { 988888888, 0, 0, 0, 0, 0 };
		records[k++] = new int[] { 99999999, 0, 0, 0, 0, 0 };
		recordSet.removeAllElements();
		names = new String[imageSet.size()];
		for (k = 0; k < imageSet.size(); k++) {
			names[k] = ((String) imageSet.elementAt(k)).replace('\\', '/');
			System.out.println(names[k]);
		}
		imageSet.removeAllElements();
		values = new int[periodSet.size()];
		for (k = 0; k < periodSet.size(); k++) {
			values[k] = ((Integer) periodSet.elementAt(k)).intValue();
		}
		periodSet.removeAllElements();
	}

	/** Reads the stream to its end: available() may tell less than the whole file. */
	static byte[] readAll(InputStream stream) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		for (int n; (n = stream.read(chunk)) != -1;) {
			bytes.write(chunk, 0, n);
		}
		return bytes.toByteArray();
	}

	private static String relativeName(String name) {
		String n = name.replace('\\', '/');
		int s = 0;
		while (s <= n.length()) {
			int e = n.indexOf('/', s);
			if (e < 0) {
				e = n.length();
			}
			// Checks every slash-separated segment, including the last, so "a/../b" throws, while
			// the unchanged name is returned for the caller to normalise.
			if (n.substring(s, e).equals("..")) {
				throw new IllegalArgumentException(name);
			}
			s = e + 1;
		}
		return name;
	}
}
