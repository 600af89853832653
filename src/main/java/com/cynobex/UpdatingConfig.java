/*
 * Exposes one public, non-final static file name string that any code may read or reassign.
 */
package com.cynobex;

public class UpdatingConfig {
		public static String fileName = "UpdatingSetting.config";
		
}
