/*
 * Returns the saved-files directory: CommonUtil's root path plus a fixed files subfolder ending in
 * a slash.
 */
package com.evvevex.cloudstorage.imgloader.utils;

public class FileManager {
    
    public static String getSaveFilePath() {
    	return CommonUtil.hasSDCard() ? CommonUtil.getRootFilePath() + "com.github.homedisk/files/" : CommonUtil.getRootFilePath() + "com.github.homedisk/files/";
    }
    
}
