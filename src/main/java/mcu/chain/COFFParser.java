package mcu.chain;

import java.io.IOException;

import org.eclipse.cdt.core.AbstractCExtension;
import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.core.runtime.IPath;

/**
 * The binary parser that CDT finds through plugin.xml. It hands each Microchip COFF file to a
 * COFFBinary.
 */
public class COFFParser extends AbstractCExtension implements IBinaryParser
{
	/**
	 * f_magic of Microchip's COFF with 20-byte symbol entries, the layout COFFBinary reads.
	 */
	private static final int MICROCHIP_MAGIC = 0x1240;

	@Override
	public IBinaryFile getBinary(byte[] hints, IPath path) throws IOException
		{
			return getBinary(path);
		}

	@Override
	public IBinaryFile getBinary(IPath path) throws IOException
		{
			return new COFFBinary(this, path, IBinaryFile.EXECUTABLE);
		}

	@Override
	public String getFormat()
		{
			return "COFF";
		}

	/**
	 * Only f_magic is checked, read little-endian from the first two bytes.
	 */
	@Override
	public boolean isBinary(byte[] hints, IPath path)
		{
			if (hints == null || hints.length < getHintBufferSize())
				return false;

			return ((hints[0] & 0xFF) | ((hints[1] & 0xFF) << 8)) == MICROCHIP_MAGIC;
		}

	@Override
	public int getHintBufferSize()
		{
			return 2;
		}
}
