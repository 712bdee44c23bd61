package com.talbetra.json;

import java.io.IOException;
import java.io.Writer;

/**
 * Beans that support customized output of JSON text to a writer shall implement this interface.
 */
public interface JsonStreamAware {
	/**
	 * Writes the JSON text to out; write failures propagate as IOException.
	 */
	void writeJSONString(Writer out) throws IOException;
}
