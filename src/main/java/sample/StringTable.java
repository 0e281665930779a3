package sample;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringTable {

		public static String[] strings = new String[130];

		/**
		 * The file holds two UTF strings: all the texts joined together, then 130 chars that each
		 * give one text's length (0-65535). For example, lengths 3 and 5 give strings[0] from
		 * chars 0-3 and strings[1] from chars 3-8.
		 */
		public static void loadStrings(String fileName) throws IOException {
			// open the file as input
			InputStream in=strings.getClass().getResourceAsStream(fileName);
			if (in==null) throw new IOException(fileName+ ": File not found");
				
			DataInputStream dataStream = new DataInputStream(
					in);
			String allStrings = null;
			String lengths = null;
			// read in the strings and lengths
			try {
				allStrings = dataStream.readUTF();
				lengths = dataStream.readUTF();
			} finally {
				// The stream is closed before the lengths are checked, so a count error still
				// releases it.
				dataStream.close();
			}
			// throw exception if the temp string doesn't contain the
			// right Number of strings
			int s = lengths.length();
			if (s != 130) throw new IOException("Wrong string count: "+s);							
			// store the strings in the internal string list
			// first set the baseIndex
			int baseIndex = 0;
			for (int i = 0; i < 130; ++i) {
				int len = (lengths.charAt(i) & 0x0ffff);
				strings[i] = allStrings.substring(baseIndex, baseIndex+len);
				baseIndex += len;
			}
			allStrings = null;
			lengths = null;
			dataStream = null;
		}
	}
