/*
 * Keeps a static mode for the local albums view, starting at NOT_BACKUP_ALBUMS; isAllAblumsMode is
 * true for any other value, including null.
 */
package com.evvevex.cloudstorage.enums;

public enum LocalAlbumsModeEnum {
    ALL_ALBUMS,
    NOT_BACKUP_ALBUMS;


    private static LocalAlbumsModeEnum currentMode = NOT_BACKUP_ALBUMS;
    public static boolean isAllAblumsMode(){
        return currentMode != NOT_BACKUP_ALBUMS;
    }

    public static void setCurrentOperMode(LocalAlbumsModeEnum mode){
        currentMode = mode;
    }
    public static LocalAlbumsModeEnum getCurrentOperMode(){
        return currentMode;
    }
}
