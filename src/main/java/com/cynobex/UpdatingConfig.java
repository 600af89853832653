package com.cynobex;

public class UpdatingConfig {
		/**
		 * Public and non-final, so any class can reassign this file name.
		 */
		public static String fileNmae = "UpdatingSetting.config";
		
}
