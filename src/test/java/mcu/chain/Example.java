package mcu.chain;

import java.io.FileInputStream;
import java.io.IOException;

import org.eclipse.cdt.core.IBinaryParser.IBinaryExecutable;
import org.eclipse.cdt.core.IBinaryParser.ISymbol;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Plays Eclipse CDT's part: reads the hint bytes, asks isBinary, and only then opens the binary
 * and prints what CDT would show of it.
 */
public class Example
{
	public static void main(String[] args) throws IOException
		{
			COFFParser parser = new COFFParser();
			IPath path = Path.fromOSString(args[0]);

			byte[] hints;
			try (FileInputStream in = new FileInputStream(args[0]))
				{
					hints = in.readNBytes(parser.getHintBufferSize());
				}

			if (!parser.isBinary(hints, path))
			{
				System.out.println(args[0] + " is not a COFF file");
				return;
			}

			IBinaryExecutable binary = (IBinaryExecutable) parser.getBinary(hints, path);
			System.out.println("cpu: " + binary.getCPU());
			System.out.println("debug: " + binary.hasDebug());
			System.out.println("little endian: " + binary.isLittleEndian());
			for (ISymbol symbol : binary.getSymbols())
				System.out.printf("%s\t%d\t%s\t%s%n", symbol.getAddress(), symbol.getType(), symbol.getFilename(), symbol.getName());
		}
}
