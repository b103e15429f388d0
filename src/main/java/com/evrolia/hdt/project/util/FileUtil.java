package com.evrolia.hdt.project.util;

import com.evrolia.hdt.project.schema.VerilogFile;
import com.evrolia.hdt.project.schema.VhdlFile;

public final class FileUtil {
	private FileUtil() {
		// Don't instantiate
	}

	/**
	 * The URI string of a {@link VerilogFile} or a {@link VhdlFile}.
	 */
	public static String getUri(Object file) {
		if (file instanceof VerilogFile) {
			return ((VerilogFile) file).getUri();
		}
		if (file instanceof VhdlFile) {
			return ((VhdlFile) file).getUri();
		}
		throw new IllegalArgumentException("Neither a Verilog nor a VHDL file: " + file);
	}
}
