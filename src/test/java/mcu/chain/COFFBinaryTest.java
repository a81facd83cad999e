/*
 * Builds small Microchip COFF images in memory, writes each to a temporary file and checks what
 * COFFBinary reports for it. A test first adds symbol records with entry and aux, and long names
 * through string, then calls open, which prepends the file and optional headers and appends the
 * string table. Since open copies the symbol buffer as it stands, every record must be added
 * before open is called. JUnit makes a new instance per test, so each test starts with empty
 * buffers.
 */
package mcu.chain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.eclipse.cdt.core.IBinaryParser.ISymbol;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each test writes a small COFF image and opens it as CDT does: isBinary on the hint bytes, then
 * getBinary.
 */
public class COFFBinaryTest
{
	@Rule
	public TemporaryFolder fFolder = new TemporaryFolder();

	private final COFFParser fParser = new COFFParser();
	/**
	 * Every record, primary or aux, is 20 bytes: 8 name, 4 value, 2 section, 4 type, 1 storage
	 * class, 1 aux count. So 1024 bytes hold 51 records.
	 */
	private final ByteBuffer fSymbolTable = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
	private final ByteArrayOutputStream fStringTable = new ByteArrayOutputStream();
	/**
	 * Counts aux records too, because the header's symbol count covers both kinds.
	 */
	private int fEntries;

	/**
	 * A name longer than 8 characters goes to the string table, as the toolchains write it.
	 */
	private void entry(String name, long value, int type, int sclass, int numaux)
		{
			// A long name is written as four zero bytes followed by its string-table offset.
			if (name.length() > 8)
				fSymbolTable.putInt(0).putInt(string(name));
			else
				fSymbolTable.put(Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 8));
			// The section number is fixed at 1, and the type takes four bytes.
			fSymbolTable.putInt((int) value).putShort((short) 1).putInt(type).put((byte) sclass).put((byte) numaux);
			++fEntries;
		}

	/**
	 * The aux layouts that COFFBinary reads keep a long at 0 (x_tagndx, x_offset, x_scnlen) and
	 * x_size at 6.
	 */
	private void aux(long first, int size)
		{
			// Four bytes of the long, two padding bytes and two of size make eight, and 12 zero
			// bytes fill the record to 20.
			fSymbolTable.putInt((int) first).putShort((short) 0).putShort((short) size).put(new byte[12]);
			++fEntries;
		}

	private int string(String text)
		{
			// Offsets count from the start of the table, whose first four bytes hold its size. So
			// a first string lands at 4, and after "prog.c" plus its NUL the next lands at 11.
			int offset = 4 + fStringTable.size();
			fStringTable.writeBytes((text + "\0").getBytes(StandardCharsets.US_ASCII));
			return offset;
		}

	private COFFBinary open(int flags, long procType) throws IOException
		{
			// The default size is the four-byte length field plus the strings written.
			return open(flags, procType, 4 + fStringTable.size());
		}

	private COFFBinary open(int flags, long procType, long stringTableSize) throws IOException
		{
			ByteBuffer image = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
			// The file header takes 20 bytes and is followed by the 18-byte optional header, so
			// the symbol table begins at 38.
			image.putShort((short) 0x1240).putShort((short) 0).putInt(0).putInt(20 + 18).putInt(fEntries).putShort((short) 18).putShort((short) flags);
			// Optional header: magic, version stamp, proc_type, then rom_width_bits 16 and
			// ram_width_bits 8.
			image.putShort((short) 0).putInt(0).putInt((int) procType).putInt(16).putInt(8);
			// The flip limits the copy to the records written so far.
			image.put(fSymbolTable.flip()).putInt((int) stringTableSize).put(fStringTable.toByteArray());

			File file = fFolder.newFile();
			// Only the bytes written go to the file, not the whole 2048-byte buffer.
			Files.write(file.toPath(), Arrays.copyOf(image.array(), image.position()));
			IPath path = Path.fromOSString(file.getPath());
			byte[] hints = Arrays.copyOf(image.array(), fParser.getHintBufferSize());
			assertTrue(fParser.isBinary(hints, path));
			return (COFFBinary) fParser.getBinary(hints, path);
		}

	@Test
	public void testOpenInHost() throws IOException
		{
			COFFBinary binary = open(0, 0x452F);
			assertTrue(binary.getPath().toFile().isFile());

			IPath path = new Path("prog.cof");
			// These are the magic bytes in big-endian order, so the little-endian check rejects
			// them.
			assertFalse(fParser.isBinary(new byte[] { 0x12, 0x40 }, path));
			assertFalse(fParser.isBinary("<?xml".getBytes(StandardCharsets.US_ASCII), path));
			// One byte is shorter than the hint buffer.
			assertFalse(fParser.isBinary(new byte[] { 0x40 }, path));
			assertFalse(fParser.isBinary(null, path));

			try (InputStream in = getClass().getResourceAsStream("/plugin.xml"))
				{
					String plugin = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					assertTrue(plugin.contains("point=\"org.eclipse.cdt.core.BinaryParser\""));
					assertTrue(plugin.contains("<run class=\"mcu.chain.COFFParser\"/>"));
				}
		}

	@Test
	public void testSymbolsAsDeclarations() throws IOException
		{
			entry(".file", 0, 0, COFFBinary.C_FILE, 1);
			aux(string("prog.c"), 0);
			entry(".text", 0, 0, COFFBinary.C_SECTION, 1);
			aux(96, 0);
			entry("main", 0x10, 0x44, COFFBinary.C_EXT, 0);
			entry(".bf", 0x10, 0, COFFBinary.C_FCN, 1);
			aux(0, 0);
			entry("p", 0x20, 0x22, COFFBinary.C_STAT, 0);
			entry("counters", 0x21, COFFBinary.T_UCHAR, COFFBinary.C_LABEL, 0);
			// Array, then ramptr: the lowest group is the leftmost word
			entry("long_variable_name", 0x30, 0x162, COFFBinary.C_EXT, 0);
			entry(".eof", 0, 0, COFFBinary.C_EOF, 0);
			entry("x", 0x40, COFFBinary.T_INT, COFFBinary.C_ARG, 0);

			ISymbol[] symbols = open(0, 0x452F).getSymbols();
			assertArrayEquals(new String[] { ".file", "Section[96] .text", "extern function int main", ".bf", "static ramptr to char p",
					"Label unsigned char counters", "extern array of ramptr to char long_variable_name", ".eof", "FunctionArgument int x" },
					Arrays.stream(symbols).map(ISymbol::getName).toArray());
			assertEquals(ISymbol.FUNCTION, symbols[2].getType());
			assertEquals(0x10, symbols[2].getAddress().getValue().intValue());
			// The test expects the .bf entry to be neither a function nor a variable.
			assertEquals(0, symbols[3].getType());
			assertEquals(ISymbol.VARIABLE, symbols[4].getType());
			assertEquals("prog.c", symbols[4].getFilename().toString());
			// The argument follows .eof, and the test expects it to carry no file name.
			assertNull(symbols[8].getFilename());
		}

	@Test
	public void testStructureDefinition() throws IOException
		{
			entry("_s", 0, COFFBinary.T_STRUCT, COFFBinary.C_STRTAG, 1);
			aux(0, 3);
			entry("a", 0, COFFBinary.T_INT, COFFBinary.C_MOS, 0);
			entry("b", 2, COFFBinary.T_CHAR, COFFBinary.C_FIELD, 1);
			aux(0, 3);
			entry(".eos", 3, 0, COFFBinary.C_EOS, 1);
			aux(0, 3);
			entry("s", 0x60, COFFBinary.T_STRUCT, COFFBinary.C_EXT, 1);
			aux(0, 3);
			entry("t", 0x70, COFFBinary.T_INT, COFFBinary.C_STAT, 0);

			// The tag and its members do not appear on their own. Their text shows up inside the
			// declaration of s.
			assertArrayEquals(new String[] { ".eos", "extern struct s {int a, char b :3}", "static int t" },
					Arrays.stream(open(0, 0x452F).getSymbols()).map(ISymbol::getName).toArray());
		}

	@Test
	public void testProcessor() throws IOException
		{
			assertEquals("PIC18F452", open(0, 0x452F).getCPU());
			assertEquals("proc_type=0x1234,rom_width_bits=16,ram_width_bits=8", open(0, 0x1234).getCPU());
			// Setting F_EXTENDED18 is expected to add the /extended suffix.
			assertEquals("PIC18F452/extended", open(COFFBinary.F_EXTENDED18, 0x452F).getCPU());
		}

	@Test
	public void testDebugAndByteOrder() throws IOException
		{
			assertFalse(open(COFFBinary.F_LNNO, 0x452F).hasDebug());
			assertFalse(open(COFFBinary.L_SYMS, 0x452F).hasDebug());
			COFFBinary binary = open(COFFBinary.F_EXEC, 0x452F);
			assertTrue(binary.hasDebug());
			assertTrue(binary.isLittleEndian());
		}

	@Test
	public void testBrokenFile() throws IOException
		{
			// A missing file is expected to give an empty symbol array rather than an exception.
			IPath missing = Path.fromOSString(fFolder.getRoot() + "/missing.cof");
			assertEquals(0, ((COFFBinary) fParser.getBinary(missing)).getSymbols().length);

			entry("main", 0x10, 0x44, COFFBinary.C_EXT, 0);
			// The stated string-table size reaches far past the end of the file, and the test
			// expects no symbols at all.
			assertEquals(0, open(0, 0x452F, 0xFFFFFFF0L).getSymbols().length);
		}
}
