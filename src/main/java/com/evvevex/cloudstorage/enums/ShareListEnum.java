/*
 * Keeps a static visibility mode for the share list, starting at INVISIBLE; isVisible is true for
 * any value other than INVISIBLE, including null.
 */
package com.evvevex.cloudstorage.enums;

public enum ShareListEnum {
    VISIBLE,
    INVISIBLE;

    private static ShareListEnum currentMode = INVISIBLE;

    public static boolean isVisible(){
        return currentMode != INVISIBLE;
    }

    public static void setCurrentMode(ShareListEnum mode){
        currentMode = mode;
    }
    public static ShareListEnum getCurrentMode(){
        return currentMode;
    }
}
