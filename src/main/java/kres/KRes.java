/*
 * Loads a length-prefixed, XOR-encoded file into one static buffer and returns strings from it by
 * offset, caching lookups in 256 slots shared by all instances.
 */
package kres;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JOptionPane;

public class KRes
{
	private String resFile;
	static byte[] buffer;
	static String[] stringBuffer = new String[256];
	static int[] posBuffer = new int[256];
	
	public KRes(String file)
	{
		resFile = file;
		try
		{
			load();
		}
		catch(IOException ex)
		{
			// A load failure ends the process, so no caller continues without data.
			JOptionPane.showMessageDialog(null, "Konnte die Datei nicht laden!", "KRes", JOptionPane.ERROR_MESSAGE);
			System.exit(0);
		}
	}
	
	private void load() throws IOException
	{
		InputStream resourceStream = new FileInputStream(resFile);
		if(resourceStream != null)
		{
			// 3-byte header: data length, whose lowest byte doubles as the XOR key
			byte decodeByte;
			int len = (resourceStream.read() << 16) | (resourceStream.read() << 8) | ((decodeByte = (byte)resourceStream.read()) & 0xff);
			// A file that ends within the first two header bytes reads -1 and makes len negative,
			// and then only the low 16 bits are kept.
			len = (len < 0) ? (len & 0xffff) : len;
			
			buffer = new byte[len];
			// new data: empty the cache, which holds the old data's strings
			stringBuffer = new String[256];
			posBuffer = new int[256];
			
			int offset = 0;
			while(len > 0)
			{
				int res;
				if((res = resourceStream.read(buffer, offset, len)) < 0)
					break;
				len -= res;
				res += offset;
				// XOR only the bytes this read added, leaving offset at the new end.
				while(offset < res)
					buffer[offset++] ^= decodeByte;
			}
		}
	}
	
	public String get(int pos)
	{
		// small cache indexed by the low byte of the position
		final int posByte = pos & 0xFF;
		if(posBuffer[posByte] != pos)
		{
			final int offset = ((pos < 0) ? (pos & 0xffff) : (pos));
			// the byte before the string holds its length
			stringBuffer[posByte] = new String(buffer, 0, offset, buffer[offset - 1] & 0xff).intern();
			posBuffer[posByte] = pos;
		}
		return stringBuffer[posByte];
	}
}
