/*
 * Reads a COFF object file into an Eclipse CDT binary object. The constructor parses the file
 * header, an optional 18-byte processor header and the string table, then walks the symbol table,
 * and the getters hand back what it collected. addSymbol decodes one 20-byte entry and its
 * auxiliary records at a time. It turns the type bits and the storage class into C-like text and
 * appends a Symbol to fSymbols. Structure, union and enum tags are rebuilt as "{...}" text in
 * fStructures, keyed by symbol index, so a later variable of that type can cite the body; the
 * current file name is carried between entries the same way, so entries must be read in table
 * order after the string table is loaded.
 */
package mcu.chain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.IAddressFactory;
import org.eclipse.cdt.core.IBinaryParser;
import org.eclipse.cdt.core.IBinaryParser.IBinaryExecutable;
import org.eclipse.cdt.core.IBinaryParser.ISymbol;
import org.eclipse.cdt.utils.Addr32;
import org.eclipse.cdt.utils.BinaryObjectAdapter;
import org.eclipse.cdt.utils.Symbol;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Builds all of its state in the constructor, which reads the whole file and closes it; afterwards
 * the object only serves the collected symbols and the filled-in BinaryObjectInfo.
 */
public class COFFBinary extends BinaryObjectAdapter implements IBinaryExecutable
{
	/**
	 * COFF header flag bits tested against f_flags; the constructor checks F_LNNO and L_SYMS for
	 * the debug flag and F_EXTENDED18 for the CPU name suffix.
	 */
	public static final int F_RELFLG = 1;
	public static final int F_EXEC = 2;
	public static final int F_LNNO = 4;
	public static final int F_ABSOLUTE = 16;
	public static final int L_SYMS = 128;
	public static final int F_EXTENDED18 = 16384;
	public static final int F_GENERIC = 32768;

	/**
	 * Mirror of the 20-byte file header, filled by the constructor in field order: two 2-byte
	 * fields, three 4-byte fields, then two 2-byte fields. f_symptr and f_nsyms locate both the
	 * symbol table and the string table that follows it.
	 */
	private class filehdr
	{
		/* Fields from <filehdr.h> */
		int f_magic;           // magic number
		int f_nscns;           // number of sections
		long f_timdat;         // time & date stamp
		long f_symptr;         // file pointer to symbol table
		long f_nsyms;          // number of symbols
		int f_opthdr;          // sizeof(optional hdr)
		int f_flags;           // flags
	}

	/**
	 * Mirror of the processor header, read only when f_opthdr is exactly 18 (2 + 4 + 4 + 4 + 4
	 * bytes); otherwise every field stays 0, so the CPU lookup falls back to the formatted string
	 * with proc_type=0x0.
	 */
	private class opthdr
	{
		/* Fields from <aouthdr.h> */
		int magic;             /* type of file                         */
		long vstamp;           /* version stamp                        */
		long proc_type;        /* processor type                       */
		long rom_width_bits;   /* width of ROM, in bits                */
		long ram_width_bits;   /* width of RAM, in bits                */
	}

	/**
	 * Maps the optional header's proc_type to a device name for BinaryObjectInfo.cpu. Keys are
	 * Long so that the long proc_type autoboxes to a matching key on lookup; a value not listed
	 * here yields null and the constructor builds a descriptive string instead.
	 */
	private static final Map<Long, String> fProcessors = new HashMap<>();

	static
		{
			fProcessors.put(new Long(0x1824), "PIC16F1824");
			fProcessors.put(new Long(0xC1825), "PIC16F1825");
			fProcessors.put(new Long(0x1828), "PIC16F1828");
			fProcessors.put(new Long(0xC1829), "PIC16F1829");
			fProcessors.put(new Long(0xF720), "PIC16F720");
			fProcessors.put(new Long(0xF721), "PIC16F721");
			fProcessors.put(new Long(0xA722), "PIC16F722A");
			fProcessors.put(new Long(0xA723), "PIC16F723A");
			fProcessors.put(new Long(0xA824), "PIC16LF1824");
			fProcessors.put(new Long(0xA825), "PIC16LF1825");
			fProcessors.put(new Long(0xA828), "PIC16LF1828");
			fProcessors.put(new Long(0xA829), "PIC16LF1829");
			fProcessors.put(new Long(0xD720), "PIC16LF720");
			fProcessors.put(new Long(0xD721), "PIC16LF721");
			fProcessors.put(new Long(0xB722), "PIC16LF722A");
			fProcessors.put(new Long(0xB723), "PIC16LF723A");

			fProcessors.put(new Long(0x8242), "PIC18C242");
			fProcessors.put(new Long(0x8252), "PIC18C252");
			fProcessors.put(new Long(0x8442), "PIC18C442");
			fProcessors.put(new Long(0x8452), "PIC18C452");
			fProcessors.put(new Long(0x8601), "PIC18C601");
			fProcessors.put(new Long(0x8658), "PIC18C658");
			fProcessors.put(new Long(0x8801), "PIC18C801");
			fProcessors.put(new Long(0x8858), "PIC18C858");
			fProcessors.put(new Long(0xA122), "PIC18F1220");
			fProcessors.put(new Long(0x1230), "PIC18F1230");
			fProcessors.put(new Long(0x1231), "PIC18F1231");
			fProcessors.put(new Long(0xA132), "PIC18F1320");
			fProcessors.put(new Long(0x1330), "PIC18F1330");
			fProcessors.put(new Long(0x1331), "PIC18F1331");
			fProcessors.put(new Long(0xB132), "PIC18F13K22");
			fProcessors.put(new Long(0xA135), "PIC18F13K50");
			fProcessors.put(new Long(0xB142), "PIC18F14K22");
			fProcessors.put(new Long(0xA145), "PIC18F14K50");
			fProcessors.put(new Long(0xA222), "PIC18F2220");
			fProcessors.put(new Long(0x2221), "PIC18F2221");
			fProcessors.put(new Long(0xA232), "PIC18F2320");
			fProcessors.put(new Long(0x2321), "PIC18F2321");
			fProcessors.put(new Long(0x2331), "PIC18F2331");
			fProcessors.put(new Long(0xD320), "PIC18F23K20");
			fProcessors.put(new Long(0xD322), "PIC18F23K22");
			fProcessors.put(new Long(0x2410), "PIC18F2410");
			fProcessors.put(new Long(0x242F), "PIC18F242");
			fProcessors.put(new Long(0x2420), "PIC18F2420");
			fProcessors.put(new Long(0x2423), "PIC18F2423");
			fProcessors.put(new Long(0x2431), "PIC18F2431");
			fProcessors.put(new Long(0x2439), "PIC18F2439");
			fProcessors.put(new Long(0x2450), "PIC18F2450");
			fProcessors.put(new Long(0x2455), "PIC18F2455");
			fProcessors.put(new Long(0x2458), "PIC18F2458");
			fProcessors.put(new Long(0x8248), "PIC18F248");
			fProcessors.put(new Long(0x2480), "PIC18F2480");
			fProcessors.put(new Long(0xD410), "PIC18F24J10");
			fProcessors.put(new Long(0xD411), "PIC18F24J11");
			fProcessors.put(new Long(0xD450), "PIC18F24J50");
			fProcessors.put(new Long(0xD420), "PIC18F24K20");
			fProcessors.put(new Long(0xD422), "PIC18F24K22");
			fProcessors.put(new Long(0x2510), "PIC18F2510");
			fProcessors.put(new Long(0x2515), "PIC18F2515");
			fProcessors.put(new Long(0x252F), "PIC18F252");
			fProcessors.put(new Long(0x2520), "PIC18F2520");
			fProcessors.put(new Long(0x2523), "PIC18F2523");
			fProcessors.put(new Long(0x2525), "PIC18F2525");
			fProcessors.put(new Long(0x2539), "PIC18F2539");
			fProcessors.put(new Long(0x2550), "PIC18F2550");
			fProcessors.put(new Long(0x2553), "PIC18F2553");
			fProcessors.put(new Long(0x8258), "PIC18F258");
			fProcessors.put(new Long(0x2580), "PIC18F2580");
			fProcessors.put(new Long(0x2585), "PIC18F2585");
			fProcessors.put(new Long(0xD510), "PIC18F25J10");
			fProcessors.put(new Long(0xD511), "PIC18F25J11");
			fProcessors.put(new Long(0xD550), "PIC18F25J50");
			fProcessors.put(new Long(0xD520), "PIC18F25K20");
			fProcessors.put(new Long(0xD522), "PIC18F25K22");
			fProcessors.put(new Long(0xA580), "PIC18F25K80");
			fProcessors.put(new Long(0x2610), "PIC18F2610");
			fProcessors.put(new Long(0x2620), "PIC18F2620");
			fProcessors.put(new Long(0x2680), "PIC18F2680");
			fProcessors.put(new Long(0x2682), "PIC18F2682");
			fProcessors.put(new Long(0x2685), "PIC18F2685");
			fProcessors.put(new Long(0xD611), "PIC18F26J11");
			fProcessors.put(new Long(0xD616), "PIC18F26J13");
			fProcessors.put(new Long(0xD650), "PIC18F26J50");
			fProcessors.put(new Long(0xD655), "PIC18F26J53");
			fProcessors.put(new Long(0xD620), "PIC18F26K20");
			fProcessors.put(new Long(0xD622), "PIC18F26K22");
			fProcessors.put(new Long(0xA680), "PIC18F26K80");
			fProcessors.put(new Long(0xD711), "PIC18F27J13");
			fProcessors.put(new Long(0xD750), "PIC18F27J53");
			fProcessors.put(new Long(0xA422), "PIC18F4220");
			fProcessors.put(new Long(0x4221), "PIC18F4221");
			fProcessors.put(new Long(0xA432), "PIC18F4320");
			fProcessors.put(new Long(0x4321), "PIC18F4321");
			fProcessors.put(new Long(0x4331), "PIC18F4331");
			fProcessors.put(new Long(0xE320), "PIC18F43K20");
			fProcessors.put(new Long(0xE322), "PIC18F43K22");
			fProcessors.put(new Long(0x4410), "PIC18F4410");
			fProcessors.put(new Long(0x442F), "PIC18F442");
			fProcessors.put(new Long(0x4420), "PIC18F4420");
			fProcessors.put(new Long(0x4423), "PIC18F4423");
			fProcessors.put(new Long(0x4431), "PIC18F4431");
			fProcessors.put(new Long(0x4439), "PIC18F4439");
			fProcessors.put(new Long(0x4450), "PIC18F4450");
			fProcessors.put(new Long(0x4455), "PIC18F4455");
			fProcessors.put(new Long(0x4458), "PIC18F4458");
			fProcessors.put(new Long(0x8448), "PIC18F448");
			fProcessors.put(new Long(0x4480), "PIC18F4480");
			fProcessors.put(new Long(0xE410), "PIC18F44J10");
			fProcessors.put(new Long(0xE411), "PIC18F44J11");
			fProcessors.put(new Long(0xE450), "PIC18F44J50");
			fProcessors.put(new Long(0xE420), "PIC18F44K20");
			fProcessors.put(new Long(0xE422), "PIC18F44K22");
			fProcessors.put(new Long(0x4510), "PIC18F4510");
			fProcessors.put(new Long(0x4515), "PIC18F4515");
			fProcessors.put(new Long(0x452F), "PIC18F452");
			fProcessors.put(new Long(0x4520), "PIC18F4520");
			fProcessors.put(new Long(0x4523), "PIC18F4523");
			fProcessors.put(new Long(0x4525), "PIC18F4525");
			fProcessors.put(new Long(0x4539), "PIC18F4539");
			fProcessors.put(new Long(0x4550), "PIC18F4550");
			fProcessors.put(new Long(0x4553), "PIC18F4553");
			fProcessors.put(new Long(0x8458), "PIC18F458");
			fProcessors.put(new Long(0x4580), "PIC18F4580");
			fProcessors.put(new Long(0x4585), "PIC18F4585");
			fProcessors.put(new Long(0xE510), "PIC18F45J10");
			fProcessors.put(new Long(0xE511), "PIC18F45J11");
			fProcessors.put(new Long(0xE550), "PIC18F45J50");
			fProcessors.put(new Long(0xE520), "PIC18F45K20");
			fProcessors.put(new Long(0xE522), "PIC18F45K22");
			fProcessors.put(new Long(0xB580), "PIC18F45K80");
			fProcessors.put(new Long(0x4610), "PIC18F4610");
			fProcessors.put(new Long(0x4620), "PIC18F4620");
			fProcessors.put(new Long(0x4680), "PIC18F4680");
			fProcessors.put(new Long(0x4682), "PIC18F4682");
			fProcessors.put(new Long(0x4685), "PIC18F4685");
			fProcessors.put(new Long(0xE611), "PIC18F46J11");
			fProcessors.put(new Long(0xE616), "PIC18F46J13");
			fProcessors.put(new Long(0xE650), "PIC18F46J50");
			fProcessors.put(new Long(0xE655), "PIC18F46J53");
			fProcessors.put(new Long(0xE620), "PIC18F46K20");
			fProcessors.put(new Long(0xE622), "PIC18F46K22");
			fProcessors.put(new Long(0xB680), "PIC18F46K80");
			fProcessors.put(new Long(0xE711), "PIC18F47J13");
			fProcessors.put(new Long(0xE750), "PIC18F47J53");
			fProcessors.put(new Long(0x6310), "PIC18F6310");
			fProcessors.put(new Long(0x6311), "PIC18F6311");
			fProcessors.put(new Long(0x6390), "PIC18F6390");
			fProcessors.put(new Long(0x6393), "PIC18F6393");
			fProcessors.put(new Long(0xB390), "PIC18F63J90");
			fProcessors.put(new Long(0x6410), "PIC18F6410");
			fProcessors.put(new Long(0x6411), "PIC18F6411");
			fProcessors.put(new Long(0x6490), "PIC18F6490");
			fProcessors.put(new Long(0x6493), "PIC18F6493");
			fProcessors.put(new Long(0xB490), "PIC18F64J90");
			fProcessors.put(new Long(0x6511), "PIC18F6511");
			fProcessors.put(new Long(0xA652), "PIC18F6520");
			fProcessors.put(new Long(0x6525), "PIC18F6525");
			fProcessors.put(new Long(0x6527), "PIC18F6527");
			fProcessors.put(new Long(0x6585), "PIC18F6585");
			fProcessors.put(new Long(0xB510), "PIC18F65J10");
			fProcessors.put(new Long(0xB515), "PIC18F65J15");
			fProcessors.put(new Long(0xB550), "PIC18F65J50");
			fProcessors.put(new Long(0xB590), "PIC18F65J90");
			fProcessors.put(new Long(0x6522), "PIC18F65K22");
			fProcessors.put(new Long(0xC580), "PIC18F65K80");
			fProcessors.put(new Long(0xB591), "PIC18F65K90");
			fProcessors.put(new Long(0xA662), "PIC18F6620");
			fProcessors.put(new Long(0xA621), "PIC18F6621");
			fProcessors.put(new Long(0xF622), "PIC18F6622");
			fProcessors.put(new Long(0x6627), "PIC18F6627");
			fProcessors.put(new Long(0xA628), "PIC18F6628");
			fProcessors.put(new Long(0x6680), "PIC18F6680");
			fProcessors.put(new Long(0xB610), "PIC18F66J10");
			fProcessors.put(new Long(0xB611), "PIC18F66J11");
			fProcessors.put(new Long(0xB615), "PIC18F66J15");
			fProcessors.put(new Long(0xB616), "PIC18F66J16");
			fProcessors.put(new Long(0xB650), "PIC18F66J50");
			fProcessors.put(new Long(0xB655), "PIC18F66J55");
			fProcessors.put(new Long(0xB660), "PIC18F66J60");
			fProcessors.put(new Long(0xB665), "PIC18F66J65");
			fProcessors.put(new Long(0xB690), "PIC18F66J90");
			fProcessors.put(new Long(0x6693), "PIC18F66J93");
			fProcessors.put(new Long(0xB622), "PIC18F66K22");
			fProcessors.put(new Long(0xC680), "PIC18F66K80");
			fProcessors.put(new Long(0xB691), "PIC18F66K90");
			fProcessors.put(new Long(0xA672), "PIC18F6720");
			fProcessors.put(new Long(0x6721), "PIC18F6722");
			fProcessors.put(new Long(0x6723), "PIC18F6723");
			fProcessors.put(new Long(0x6793), "PIC18F6793");
			fProcessors.put(new Long(0xB710), "PIC18F67J10");
			fProcessors.put(new Long(0xB711), "PIC18F67J11");
			fProcessors.put(new Long(0xB750), "PIC18F67J50");
			fProcessors.put(new Long(0xB760), "PIC18F67J60");
			fProcessors.put(new Long(0x6790), "PIC18F67J90");
			fProcessors.put(new Long(0x6722), "PIC18F67K22");
			fProcessors.put(new Long(0xB790), "PIC18F67K90");
			fProcessors.put(new Long(0x8310), "PIC18F8310");
			fProcessors.put(new Long(0x8311), "PIC18F8311");
			fProcessors.put(new Long(0x8390), "PIC18F8390");
			fProcessors.put(new Long(0x8393), "PIC18F8393");
			fProcessors.put(new Long(0xC390), "PIC18F83J90");
			fProcessors.put(new Long(0x8410), "PIC18F8410");
			fProcessors.put(new Long(0x8411), "PIC18F8411");
			fProcessors.put(new Long(0x8490), "PIC18F8490");
			fProcessors.put(new Long(0x8493), "PIC18F8493");
			fProcessors.put(new Long(0xC490), "PIC18F84J90");
			fProcessors.put(new Long(0x8511), "PIC18F8511");
			fProcessors.put(new Long(0xA852), "PIC18F8520");
			fProcessors.put(new Long(0x8525), "PIC18F8525");
			fProcessors.put(new Long(0x8527), "PIC18F8527");
			fProcessors.put(new Long(0x8585), "PIC18F8585");
			fProcessors.put(new Long(0xC510), "PIC18F85J10");
			fProcessors.put(new Long(0xC515), "PIC18F85J15");
			fProcessors.put(new Long(0xC550), "PIC18F85J50");
			fProcessors.put(new Long(0xC590), "PIC18F85J90");
			fProcessors.put(new Long(0x8522), "PIC18F85K22");
			fProcessors.put(new Long(0xC591), "PIC18F85K90");
			fProcessors.put(new Long(0xA862), "PIC18F8620");
			fProcessors.put(new Long(0x8621), "PIC18F8621");
			fProcessors.put(new Long(0x8622), "PIC18F8622");
			fProcessors.put(new Long(0x8625), "PIC18F8627");
			fProcessors.put(new Long(0x8628), "PIC18F8628");
			fProcessors.put(new Long(0x8680), "PIC18F8680");
			fProcessors.put(new Long(0x8693), "PIC18F8693");
			fProcessors.put(new Long(0xC610), "PIC18F86J10");
			fProcessors.put(new Long(0xC611), "PIC18F86J11");
			fProcessors.put(new Long(0xC615), "PIC18F86J15");
			fProcessors.put(new Long(0xC616), "PIC18F86J16");
			fProcessors.put(new Long(0xC650), "PIC18F86J50");
			fProcessors.put(new Long(0xC655), "PIC18F86J55");
			fProcessors.put(new Long(0xC660), "PIC18F86J60");
			fProcessors.put(new Long(0xC665), "PIC18F86J65");
			fProcessors.put(new Long(0x8672), "PIC18F86J72");
			fProcessors.put(new Long(0x8690), "PIC18F86J90");
			fProcessors.put(new Long(0xC622), "PIC18F86K22");
			fProcessors.put(new Long(0xC690), "PIC18F86K90");
			fProcessors.put(new Long(0xA872), "PIC18F8720");
			fProcessors.put(new Long(0x8721), "PIC18F8722");
			fProcessors.put(new Long(0x8723), "PIC18F8723");
			fProcessors.put(new Long(0xC710), "PIC18F87J10");
			fProcessors.put(new Long(0xC711), "PIC18F87J11");
			fProcessors.put(new Long(0xC750), "PIC18F87J50");
			fProcessors.put(new Long(0xC760), "PIC18F87J60");
			fProcessors.put(new Long(0x8772), "PIC18F87J72");
			fProcessors.put(new Long(0x8790), "PIC18F87J90");
			fProcessors.put(new Long(0x8793), "PIC18F87J93");
			fProcessors.put(new Long(0x8722), "PIC18F87K22");
			fProcessors.put(new Long(0xC790), "PIC18F87K90");
			fProcessors.put(new Long(0xD660), "PIC18F96J60");
			fProcessors.put(new Long(0xD665), "PIC18F96J65");
			fProcessors.put(new Long(0xD760), "PIC18F97J60");
			fProcessors.put(new Long(0xA133), "PIC18LF13K22");
			fProcessors.put(new Long(0xD135), "PIC18LF13K50");
			fProcessors.put(new Long(0xA142), "PIC18LF14K22");
			fProcessors.put(new Long(0xD145), "PIC18LF14K50");
			fProcessors.put(new Long(0xB322), "PIC18LF23K22");
			fProcessors.put(new Long(0xB411), "PIC18LF24J11");
			fProcessors.put(new Long(0xB450), "PIC18LF24J50");
			fProcessors.put(new Long(0xB422), "PIC18LF24K22");
			fProcessors.put(new Long(0xB511), "PIC18LF25J11");
			fProcessors.put(new Long(0xB551), "PIC18LF25J50");
			fProcessors.put(new Long(0xB522), "PIC18LF25K22");
			fProcessors.put(new Long(0xD580), "PIC18LF25K80");
			fProcessors.put(new Long(0xB612), "PIC18LF26J11");
			fProcessors.put(new Long(0xB617), "PIC18LF26J13");
			fProcessors.put(new Long(0xB651), "PIC18LF26J50");
			fProcessors.put(new Long(0xB656), "PIC18LF26J53");
			fProcessors.put(new Long(0xB623), "PIC18LF26K22");
			fProcessors.put(new Long(0xD680), "PIC18LF26K80");
			fProcessors.put(new Long(0xB712), "PIC18LF27J13");
			fProcessors.put(new Long(0xC753), "PIC18LF27J53");
			fProcessors.put(new Long(0xC322), "PIC18LF43K22");
			fProcessors.put(new Long(0xC411), "PIC18LF44J11");
			fProcessors.put(new Long(0xC450), "PIC18LF44J50");
			fProcessors.put(new Long(0xC422), "PIC18LF44K22");
			fProcessors.put(new Long(0xC511), "PIC18LF45J11");
			fProcessors.put(new Long(0xC551), "PIC18LF45J50");
			fProcessors.put(new Long(0xC522), "PIC18LF45K22");
			fProcessors.put(new Long(0xE580), "PIC18LF45K80");
			fProcessors.put(new Long(0xC612), "PIC18LF46J11");
			fProcessors.put(new Long(0xC617), "PIC18LF46J13");
			fProcessors.put(new Long(0xC651), "PIC18LF46J50");
			fProcessors.put(new Long(0xC656), "PIC18LF46J53");
			fProcessors.put(new Long(0xC623), "PIC18LF46K22");
			fProcessors.put(new Long(0xE680), "PIC18LF46K80");
			fProcessors.put(new Long(0xC712), "PIC18LF47J13");
			fProcessors.put(new Long(0xC751), "PIC18LF47J53");
			fProcessors.put(new Long(0xF580), "PIC18LF65K80");
			fProcessors.put(new Long(0xF680), "PIC18LF66K80");

			fProcessors.put(new Long(0x877A), "PIC16F877A");
			
		}
	
	/**
	 * COFF base type codes, held in the low five bits of n_type (mask 0x1F); each value is also
	 * the index of its text in fBaseTypes.
	 */
	public static final int T_NULL = 0x00; /* Undefined - Base Types */
	public static final int T_VOID = 0x01; /* Void - Base Types */
	public static final int T_CHAR = 0x02; /* Character - Base Types */
	public static final int T_SHORT = 0x03; /* Short integer - Base Types */
	public static final int T_INT = 0x04; /* Integer - Base Types */
	public static final int T_LONG = 0x05; /* Long integer - Base Types */
	public static final int T_FLOAT = 0x06; /* Floating point - Base Types */
	public static final int T_DOUBLE = 0x07; /* Double precision - Base Types */
	public static final int T_STRUCT = 0x08; /* Structure - Base Types */
	public static final int T_UNION = 0x09; /* Union - Base Types */
	public static final int T_ENUM = 0x0A; /* Enumeration - Base Types */
	public static final int T_MOE = 0x0B; /* Member of enumeration - Base Types */
	public static final int T_UCHAR = 0x0C; /* Unsigned character - Base Types */
	public static final int T_USHORT = 0x0D; /* Unsigned short - Base Types */
	public static final int T_UINT = 0x0E; /* Unsigned integer - Base Types */
	public static final int T_ULONG = 0x0F; /* Unsigned long - Base Types */
	public static final int T_LNGDBL = 0x10; /* Long Double */
	public static final int T_SLONG = 0x11; /* Special Long - Base Types */
	public static final int T_USLONG = 0x12; /* Special Unsigned Long - Base Types */

	/**
	 * Text for each base type, indexed by the T_ code, so its order must match the constants. Each
	 * non-empty entry ends in a space so that the symbol name can be appended directly; T_NULL and
	 * T_MOE add no text.
	 */
	private static final String fBaseTypes[] = 
		{
				"",							// T_NULL			0x00
				"void ",						// T_VOID			0x01
				"char ",						// T_CHAR			0x02
				"short ",						// T_SHORT			0x03
				"int ",						// T_INT			0x04
				"long ",						// T_LONG			0x05
				"float ",						// T_FLOAT			0x06
				"double ",					// T_DOUBLE			0x07
				"struct ",					// T_STRUCT			0x08
				"union ",						// T_UNION			0x09
				"enum ",						// T_ENUM			0x0A
				"",							// T_MOE			0x0B
				"unsigned char ",				// T_UCHAR			0x0C
				"unsigned short ",			// T_USHORT			0x0D
				"unsigned int ",				// T_UINT			0x0E
				"unsigned long ",				// T_ULONG			0x0F
				"long double ",				// T_LNGDBL			0x10
				"short long ",				// T_SLONG			0x11
				"unsigned short long ",		// T_USLONG			0x12
		};

	/**
	 * Derived type codes, stacked in three-bit groups above the base type in n_type; each value
	 * indexes fDerivedTypes.
	 */
	public static final int DT_NON = 0x00; /* no derived type */
	public static final int DT_RAMPTR = 0x01; /* pointer */
	public static final int DT_FCN = 0x02; /* function */
	public static final int DT_ARY = 0x03; /* array */
	public static final int DT_ROMPTR = 0x04; /* ROM pointer */
	public static final int DT_FARROMPTR = 0x05; /* FAR ROM pointer  */

	/**
	 * Text for each derived type, indexed by DT_ code; addSymbol concatenates these in the order
	 * it finds the three-bit groups, lowest group first.
	 */
	private static final String fDerivedTypes[] =
		{
				"",						// DT_NON		0x00
				"ramptr to ",			// DT_RAMPTR	0x01
				"function ",			// DT_FCN		0x02
				"array of ",			// DT_ARY		0x03
				"romptr to ",			// DT_ROMPTR	0x04
				"far romptr to "		// DT_FARROMPTR	0x05
		};

	/**
	 * COFF storage class codes compared against n_sclass in addSymbol's second switch; classes
	 * without a case there, such as C_MOS, C_MOU and C_MOE, take the default branch and keep only
	 * the type text.
	 */
	public static final int C_EFCN = 0xff; /* Physical end of function  */
	public static final int C_NULL = 0; /* no entry */
	public static final int C_AUTO = 1; /* automatic variable */
	public static final int C_EXT = 2; /* external symbol */
	public static final int C_STAT = 3; /* static */
	public static final int C_REG = 4; /* register variable */
	public static final int C_EXTDEF = 5; /* external definition */
	public static final int C_LABEL = 6; /* label */
	public static final int C_ULABEL = 7; /* undefined label */
	public static final int C_MOS = 8; /* member of structure */
	public static final int C_ARG = 9; /* function argument */
	public static final int C_STRTAG = 10; /* structure tag */
	public static final int C_MOU = 11; /* member of union */
	public static final int C_UNTAG = 12; /* union tag */
	public static final int C_TPDEF = 13; /* type definition */
	public static final int C_USTATIC = 14; /* undefined static */
	public static final int C_ENTAG = 15; /* enumeration tag */
	public static final int C_MOE = 16; /* member of enumeration */
	public static final int C_REGPARM = 17; /* register parameter */
	public static final int C_FIELD = 18; /* bit field */
	public static final int C_AUTOARG = 19; /* auto argument */
	public static final int C_LASTENT = 20; /* dummy entry (end of block) */
	public static final int C_BLOCK = 100; /* ".bb" or ".eb" - beginning or end of block */
	public static final int C_FCN = 101; /* ".bf" or ".ef" - beginning or end of function */
	public static final int C_EOS = 102; /* end of structure */
	public static final int C_FILE = 103; /* file name */
	public static final int C_LINE = 104; /* line number, reformatted as symbol */
	public static final int C_ALIAS = 105; /* duplicate tag */
	public static final int C_HIDDEN = 106; /* ext symbol in dmert public lib */
	public static final int C_EOF = 107; /* dmert end-of-file */
	public static final int C_LIST = 108; /* dmert list */
	public static final int C_SECTION = 109; /* Section line */

	/**
	 * One decoded symbol-table entry: 8 name bytes, a 4-byte value, a 2-byte section number, a
	 * 4-byte type, a 1-byte storage class and a 1-byte aux count, 20 bytes in all. _n_name ends up
	 * holding either the inline name or a string from the string table.
	 */
	private class syment
	{
		String _n_name; /* old COFF version */
		long n_value; /* value of symbol */
		short n_scnum; /* section number */
		long n_type; /* type and derived type */
		byte n_sclass; /* storage class */
		byte n_numaux; /* number of aux. entries */
	};

	/**
	 * Returns the NUL-terminated string starting at offset in fStringTable, one byte per char. The
	 * array begins at the 4-byte size field, so offsets count from the start of that field. An
	 * offset at or past the array's end gives an empty string, and a string with no NUL is cut at
	 * the array end.
	 */
	private String getStringFromTable(long offset)
		{
			String out = "";
			for (long i = offset; i < fStringTable.length && fStringTable[(int) i] != 0; ++i)
				out += (char) fStringTable[(int) i];

			return out;
		}

	/**
	 * Rebuilt body text of each struct, union or enum tag, keyed by the tag entry's symbol index,
	 * e.g. 10 -> "{int a, char b}". Entries stay for the whole parse, so any later entry whose aux
	 * record names that index can use the body.
	 */
	private Map<Long, String> fStructures = new HashMap<>();
	/**
	 * Index of the tag whose members are being collected, or -1 when none; while it is set,
	 * addSymbol appends entries to that tag's text instead of to fSymbols.
	 */
	private long fCurrentStructure = -1;
	/**
	 * Stays null until the string table has been loaded; getSymbols relies on this to return an
	 * empty array when the constructor fails early.
	 */
	private List<ISymbol> fSymbols;
	/**
	 * Index of the entry being decoded, counting aux records, so it matches the x_tagndx values
	 * that other entries use to refer to a tag.
	 */
	private long fSymbolIndex;
	/**
	 * The whole string table, including its leading 4-byte size field; it must be loaded before
	 * any symbol is decoded because long names and file names are looked up here.
	 */
	private byte[] fStringTable;
	/**
	 * Source path attached to each new Symbol; set by a C_FILE entry and cleared by C_EOF, so the
	 * entries between them carry that file.
	 */
	private IPath fCurrentFile;
	/**
	 * Filled at the end of the constructor and handed out by getBinaryObjectInfo.
	 */
	private BinaryObjectInfo fInfo = new BinaryObjectInfo();
	private filehdr fFileHeader = new filehdr();
	private opthdr fOptionalHeader = new opthdr();
	/**
	 * Open only inside the constructor and closed in its finally block, so no method may read from
	 * it afterwards.
	 */
	private LittleEndianFile fBinary = null;

	/**
	 * Decodes the entry at the current file position. It reads the 20-byte entry and then, in the
	 * storage-class switch, reads or skips its n_numaux aux records of 20 bytes each. It returns
	 * n_numaux so that the caller can step fSymbolIndex past those records. The result is either a
	 * Symbol added to fSymbols or text appended to the open tag in fStructures.
	 */
	private int addSymbol() throws IOException
		{
			syment entry = new syment();
			// Starts as VARIABLE; it becomes FUNCTION when a derived-type group is DT_FCN, and 0
			// for block, function-boundary, end-of-structure, file, line, list and end-of-file
			// entries.
			int symboltype = ISymbol.VARIABLE;

			// If the first four name bytes read as an empty string, the next four hold an offset
			// into the string table; otherwise both halves are joined into an inline name of up to
			// eight characters.
			entry._n_name = fBinary.readString(4);
			if (entry._n_name.isEmpty())
				entry._n_name = getStringFromTable(fBinary.readUnsignedIntLE());
			else
				entry._n_name += fBinary.readString(4);
			entry.n_value = fBinary.readUnsignedIntLE();
			entry.n_scnum = fBinary.readShortLE();
			entry.n_type = fBinary.readUnsignedIntLE();
			entry.n_sclass = fBinary.readByte();
			entry.n_numaux = fBinary.readByte();

			// The low five bits give the base type. Example: n_type 0x44 has base 0x44 & 0x1F = 4,
			// which is T_INT.
			int basetype = (int) (entry.n_type & 0x1F);

			String prefix = "";
			// The remaining bits are read three at a time, lowest group first. Continuing 0x44: i
			// = 2, which is DT_FCN, so symboltype becomes FUNCTION and prefix gets "function "; i
			// >> 3 is 0 and the loop ends.
			long i = (entry.n_type >> 5);
			while (i != 0)
				{
					int derivedtype = (int) (i & 7);
					if (derivedtype == DT_FCN)
						symboltype = ISymbol.FUNCTION;

					prefix += fDerivedTypes[derivedtype];

					i = (i >> 3);
				}

			// Base type text goes after all derived-type text: 0x44 gives "function int " and 0x22
			// gives "ramptr to char ".
			prefix += fBaseTypes[basetype];

			// For struct, union and enum variables, the first aux record holds the tag's index,
			// and the tag's body text is attached to the name.
			switch (basetype)
				{
					case T_STRUCT:
					case T_UNION:
					case T_ENUM:
						{
							// Without an aux record there is no tag index, so the name is left as
							// it is.
							if (entry.n_numaux == 0)
								break;

							// x_tagndx is the aux record's first four bytes, followed by the line
							// number and the size.
							long x_tagndx = fBinary.readUnsignedIntLE();
							/* unsigned short x_lnno */
							fBinary.skipBytes(2);
							/* unsigned short x_size */
							fBinary.readUnsignedShortLE();

							fBinary.skipBytes(12); /* 20 - (4 + 2 + 2) */
							// Returns to the start of the aux record after reading all 20 of its
							// bytes, so the storage-class switch below can still skip or read it;
							// without this the position would end 20 bytes into the next entry.
							fBinary.seek(fBinary.getFilePointer() - 20);

							// Appends the tag body collected earlier: tag index 10 with body "{int
							// a, char b}" turns name "s" into "s {int a, char b}".
							entry._n_name += " " + fStructures.get(x_tagndx);

							break;
						}
					default:
						break;
				}

			// Chooses the storage-class word placed before the type text and consumes the aux
			// records; most branches just skip n_numaux * 20 bytes.
			switch (entry.n_sclass)
				{
					case C_AUTO:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "auto " + prefix;
						break;
					case C_EXT:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "extern " + prefix;
						break;
					case C_STAT:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "static " + prefix;
						break;
					case C_REG:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "register " + prefix;
						break;
					case C_EXTDEF:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "ExternalDefinition " + prefix;
						break;
					case C_LABEL:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "Label " + prefix;
						break;
					case C_ULABEL:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "UndefinedLabel " + prefix;
						break;
					case C_ARG:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "FunctionArgument " + prefix;
						break;
					// A tag entry opens a new body. Its first aux record is stepped through field
					// by field (6 + 2 + 4 + 4 + 4 = 20 bytes) and any further records are skipped.
					case C_STRTAG:
					case C_UNTAG:
					case C_ENTAG:
						{
							/* unsigned long x_tagndx, unsigned short x_lnno */
							fBinary.skipBytes(2 + 4);
							/* unsigned short x_size */
							fBinary.readUnsignedShortLE();
							/* unsigned long x_exline */
							fBinary.skipBytes(4);
							/* unsigned long x_sznext */
							fBinary.readUnsignedIntLE();

							fBinary.skipBytes(2 + 2); /* 4 */
							fBinary.skipBytes((entry.n_numaux - 1) * 20);

							// The tag is keyed by its own table index, which is the value later
							// x_tagndx fields refer to.
							fCurrentStructure = fSymbolIndex;
							fStructures.put(fCurrentStructure, "{");
							// Name and prefix are cleared so that the shared code after the switch
							// appends nothing to the fresh "{".
							entry._n_name = "";
							prefix = "";

							break;
						}
					case C_TPDEF:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "typedef " + prefix;
						break;
					case C_USTATIC:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "UndefinedStatic " + prefix;
						break;
					case C_REGPARM:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "RegisterParameter " + prefix;
						break;
					// Bit-field member: the width is the unsigned short at byte 6 of the first aux
					// record; the remaining 12 bytes and any further records are skipped.
					case C_FIELD:
						{
							/* unsigned long x_tagndx */
							fBinary.skipBytes(4 + 2);
							/* unsigned short x_size */
							int x_size = fBinary.readUnsignedShortLE();

							/* unsigned long x_exline */
							fBinary.skipBytes(4);
							/* unsigned long x_sznext */
							fBinary.skipBytes(4);

							fBinary.skipBytes(2 + 2); /* 4 */
							fBinary.skipBytes((entry.n_numaux - 1) * 20);

							// Adds the width to the name, e.g. field "flag" with x_size 3 becomes
							// "flag :3"; prefix keeps the type text.
							entry._n_name += String.format(" :%d", x_size);
							break;
						}
					case C_AUTOARG:
						fBinary.skipBytes(entry.n_numaux * 20);
						prefix = "AutomaticArgument " + prefix;
						break;
					case C_BLOCK:
						{
							fBinary.skipBytes(entry.n_numaux * 20);

							// Block boundaries get symboltype 0 but are still added to fSymbols
							// when no tag is open.
							symboltype = 0; // no symbol type

							break;
						}
					case C_FCN:
						{
							fBinary.skipBytes(entry.n_numaux * 20);

							symboltype = 0;

							break;
						}
					case C_EOS:
						{
							fBinary.skipBytes(entry.n_numaux * 20);

							// Closes the open tag's body with "}".
							fStructures.put(fCurrentStructure, fStructures.get(fCurrentStructure) + "}"); 

							// Resetting to -1 before the shared code below means this entry itself
							// is added to fSymbols rather than to the body it just closed.
							fCurrentStructure = -1;
							symboltype = 0;

							break;
						}
					// File entry: the first aux record holds the string table offset of the file
					// name (4 bytes); 4 + 1 more bytes are read and 11 skipped to reach 20.
					case C_FILE:
						{
							/* unsigned long x_offset */
							long x_offset = fBinary.readUnsignedIntLE();

							/* unsigned long x_exline */
							fBinary.readUnsignedIntLE();
							fBinary.readByte();

							fBinary.skipBytes(2 + 2 + 4 + 3); /* 11 */
							fBinary.skipBytes((entry.n_numaux - 1) * 20);

							// Set before the Symbol is built, so the file entry itself and every
							// following entry carry this path until a C_EOF or the next C_FILE.
							fCurrentFile = Path.fromOSString(getStringFromTable(x_offset));
							symboltype = 0;

							break;
						}
					case C_LINE:
						{
							fBinary.skipBytes(entry.n_numaux * 20);

							symboltype = 0;

							break;
						}
					case C_HIDDEN:
						{
							fBinary.skipBytes(entry.n_numaux * 20);
							prefix = "extern(dmert) " + prefix;

							break;
						}
					case C_EOF:
						{
							fBinary.skipBytes(entry.n_numaux * 20);

							// Entries after this one carry no source path.
							fCurrentFile = null;
							symboltype = 0;

							break;
						}
					case C_LIST:
						{
							fBinary.skipBytes(entry.n_numaux * 20);

							symboltype = 0;

							break;
						}
					// Section entry: the first aux record gives the section length, two counts and
					// 12 remaining bytes.
					case C_SECTION:
						{
							/* long x_scnlen */
							long x_scnlen = fBinary.readUnsignedIntLE();
							/* unsigned short x_nreloc */
							fBinary.readUnsignedShortLE();
							/* unsigned short x_nlinno */
							fBinary.readUnsignedShortLE();

							fBinary.skipBytes(12); /* 20 - (4 + 2 + 2) */
							fBinary.skipBytes((entry.n_numaux - 1) * 20);

							// Replaces the storage and type text instead of prefixing it, e.g.
							// length 256 gives "Section[256] " before the name.
							prefix = String.format("Section[%d] ", x_scnlen);

							break;
						}
					// Classes without their own case, including members of structures, unions and
					// enums, only skip their aux records and keep the bare type text.
					default:
						{
							fBinary.skipBytes(entry.n_numaux * 20);
						}
				}

			// While a tag is open, the entry becomes part of its body. The first member follows
			// "{" directly and later ones get ", " first, so "int a" and "char b" build "{int a,
			// char b". Otherwise a Symbol is added with address n_value and a size of 20 bytes per
			// record, aux records included. It also gets the current file and -1 for both line
			// numbers.
			if (fCurrentStructure != -1)
			{
				if (!fStructures.get(fCurrentStructure).equalsIgnoreCase("{"))
					prefix = ", " + prefix;

				fStructures.put(fCurrentStructure, fStructures.get(fCurrentStructure) + prefix + entry._n_name);
			}
			else
				fSymbols.add(new Symbol(this, prefix + entry._n_name, symboltype, new Addr32(entry.n_value), 20 + entry.n_numaux * 20, fCurrentFile, -1, -1));

			// The caller adds this plus one to fSymbolIndex, e.g. an entry at index 5 with two aux
			// records moves the index to 8.
			return entry.n_numaux;
		}

	/**
	 * Parses the whole file at construction: header, optional header, string table, then symbols,
	 * in that order because symbol decoding needs the string table. Any IOException, including a
	 * missing file, ends parsing quietly, and the info fields after the try block are set
	 * regardless.
	 */
	public COFFBinary(IBinaryParser parser, IPath path, int type)
		{
		
			super(parser, path, type);
			
			try
				{
					fBinary = new LittleEndianFile(path.toOSString(), "r");

					// File header fields are read in on-disk order, 20 bytes in all, so the
					// optional header follows directly.
					fFileHeader.f_magic = fBinary.readUnsignedShortLE();
					fFileHeader.f_nscns = fBinary.readUnsignedShortLE();
					fFileHeader.f_timdat = fBinary.readUnsignedIntLE();
					fFileHeader.f_symptr = fBinary.readUnsignedIntLE();
					fFileHeader.f_nsyms = fBinary.readUnsignedIntLE();
					fFileHeader.f_opthdr = fBinary.readUnsignedShortLE();
					fFileHeader.f_flags = fBinary.readUnsignedShortLE();

					// Only an 18-byte optional header is decoded; other sizes leave
					// fOptionalHeader at zero. Later reads seek to absolute offsets, so skipping
					// it does not misplace them.
					if (fFileHeader.f_opthdr == 18)
					{
						fOptionalHeader.magic = fBinary.readUnsignedShortLE();
						fOptionalHeader.vstamp = fBinary.readUnsignedIntLE();
						fOptionalHeader.proc_type = fBinary.readUnsignedIntLE();
						fOptionalHeader.rom_width_bits = fBinary.readUnsignedIntLE();
						fOptionalHeader.ram_width_bits = fBinary.readUnsignedIntLE();
					}

					// The string table begins right after the symbol table, at f_symptr + 20 *
					// f_nsyms, and starts with its own total size.
					fBinary.seek(fFileHeader.f_symptr + 20 * fFileHeader.f_nsyms);
					long stringTableSize = fBinary.readUnsignedIntLE();
					// Guards the allocation: the declared size must fit in the bytes left after
					// the table start and in an int. Example: file length 1000, f_symptr 600 and
					// f_nsyms 10 give a table start of 800 and 200 bytes available, so a size of
					// 250 is rejected and the IOException leaves fSymbols null.
					long stringTableAvailable = new File(path.toOSString()).length() - (fFileHeader.f_symptr + 20 * fFileHeader.f_nsyms);
					if (stringTableSize > stringTableAvailable || stringTableSize > Integer.MAX_VALUE)
						throw new IOException("Invalid string table size");
					fStringTable = new byte[(int) stringTableSize];
					// Seeks back over the size field so that the array holds it too, which lets
					// string-table offsets be used directly as array indices.
					fBinary.seek(fFileHeader.f_symptr + 20 * fFileHeader.f_nsyms);
					fBinary.readFully(fStringTable);
		
					fSymbols = new ArrayList<>();
					// Symbol entries are read from the start of the table; addSymbol advances the
					// file position itself.
					fBinary.seek(fFileHeader.f_symptr);
					// fSymbolIndex is a field rather than a local so that addSymbol can key tag
					// bodies by it.
					for (fSymbolIndex = 0; fSymbolIndex < fFileHeader.f_nsyms;)
					{
						fSymbolIndex += addSymbol();
						// Steps past the entry itself; its aux records were counted by addSymbol's
						// return value.
						++fSymbolIndex; // Go to new symbol
					}
				}
			catch (FileNotFoundException e)
				{
				}

			catch (IOException e)
				{
				}
			// Closed here so that a failed read does not leave the file open.
			finally
				{
					// close can throw as well, and it is caught separately so that it does not
					// escape the constructor.
					try
						{
							if (fBinary != null)
								fBinary.close();
						}
					catch (IOException e)
						{
						}
				}

			// Set after the try block so the info is filled in even when parsing failed.
			fInfo.isLittleEndian = true;
			// Looks up proc_type in the device table, e.g. 0x4550 gives "PIC18F4550".
			fInfo.cpu = fProcessors.get(fOptionalHeader.proc_type);
			// For an unknown or unread processor the raw header numbers are reported instead, e.g.
			// proc_type 0x1234 with widths 16 and 8 gives
			// "proc_type=0x1234,rom_width_bits=16,ram_width_bits=8".
			if (fInfo.cpu == null)
				fInfo.cpu = String.format("proc_type=0x%X,rom_width_bits=%d,ram_width_bits=%d",
						fOptionalHeader.proc_type, fOptionalHeader.rom_width_bits, fOptionalHeader.ram_width_bits);

			// F_EXTENDED18 (0x4000) appends "/extended" to either form of the name.
			if ((fFileHeader.f_flags & F_EXTENDED18) != 0)
				fInfo.cpu += "/extended";
			
			// Debug info is reported only when neither F_LNNO (4) nor L_SYMS (128) is set: flags
			// 0x4000 gives true, and flags 0x0004 gives false.
			fInfo.hasDebug = (fFileHeader.f_flags & (F_LNNO | L_SYMS)) == 0;
		}

	/**
	 * Returns a new array on each call. It is empty when the constructor failed before creating
	 * the list; otherwise it holds whatever entries were added, which is a partial set after a
	 * read error partway through the table.
	 */
	@Override
	public ISymbol[] getSymbols()
		{
			if (fSymbols == null)
				return new Symbol[0];
			return fSymbols.toArray(new Symbol[fSymbols.size()]);
		}

	/**
	 * Returns null; this class creates no address factory, although its symbols carry Addr32
	 * addresses.
	 */
	@Override
	public IAddressFactory getAddressFactory()
		{
			return null;
		}

	/**
	 * Gives the base adapter the info built in the constructor: CPU name, little-endian byte order
	 * and debug flag.
	 */
	@Override
	protected BinaryObjectInfo getBinaryObjectInfo()
		{
			return fInfo;
		}

}
