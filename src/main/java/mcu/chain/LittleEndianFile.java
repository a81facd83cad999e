package mcu.chain;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * COFF files of PIC toolchains are little-endian, while RandomAccessFile reads big-endian. These
 * readers assemble the bytes low first.
 */
public class LittleEndianFile extends RandomAccessFile
{
	public LittleEndianFile(String name, String mode) throws FileNotFoundException
		{
			super(name, mode);
		}

	public int readUnsignedShortLE() throws IOException
		{
			int low = readUnsignedByte();
			return low | (readUnsignedByte() << 8);
		}

	public short readShortLE() throws IOException
		{
			return (short) readUnsignedShortLE();
		}

	public long readUnsignedIntLE() throws IOException
		{
			long low = readUnsignedShortLE();
			return low | ((long) readUnsignedShortLE() << 16);
		}

	/**
	 * Always consumes n bytes, so the caller stays on the entry layout. The text ends at the first
	 * NUL, so n zero bytes give "".
	 */
	public String readString(int n) throws IOException
		{
			byte[] bytes = new byte[n];
			readFully(bytes);

			String out = "";
			for (int i = 0; i < n && bytes[i] != 0; ++i)
				out += (char) bytes[i];

			return out;
		}
}
