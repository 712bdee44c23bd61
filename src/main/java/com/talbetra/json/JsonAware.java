package com.talbetra.json;

/**
 * Beans that support customized output of JSON text shall implement this interface.
 */
public interface JsonAware {
	/* @return JSON text */
	String toJSONString();
}
