/*
 * Application subclass of AppConfig that declares the supported and enabled language codes,
 * English and Spanish.
 */
package com.cylara.mobiaudit;

import java.util.Arrays;
import java.util.HashSet;

public class MobiAuditApplication extends AppConfig  {
	
	public final static HashSet<String> LANGUAGES = new HashSet<String>(Arrays.asList("en", "es"));
	public final static HashSet<String> ENABLED_LANGUAGES = new HashSet<String>(Arrays.asList("en", "es"));
	
}
