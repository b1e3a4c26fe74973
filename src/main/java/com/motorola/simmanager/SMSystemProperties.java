/*
 * Forwards system property lookups to MotoSystemProperties through static methods, with an
 * optional default value.
 */
package com.motorola.simmanager;

import com.motorola.os.MotoSystemProperties;

class SMSystemProperties {
	    public static String get(String key) {
	    	return MotoSystemProperties.get(key);
	    }

	    /**
	     * def is handed on unchanged; MotoSystemProperties decides when it is used.
	     */
	    public static String get(String key, String def) {
	    	return MotoSystemProperties.get(key,def);
	    }
}
