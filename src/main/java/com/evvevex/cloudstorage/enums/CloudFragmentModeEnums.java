/*
 * Holds one process-wide view mode in a static field of the enum. Each of five content kinds
 * (private, public, album, video, music) has a select mode and a browse mode, and the starting
 * mode is private browse. The is* queries report the kind or whether selection is active.
 * setSelectMode and setBrowseMode switch between select and browse while keeping the kind, and
 * setCurrentOperMode can jump to any mode.
 */
package com.evvevex.cloudstorage.enums;

public enum  CloudFragmentModeEnums {

    PRIVATE_SELECT_MODE,
    PRIVATE_BROWSE_MODE,
    PUBLIC_SELECT_MODE,
    PUBLIC_BROWSE_MODE,
    ALBUM_SELECT_MODE,
    ALBUM_BROWSE_MODE,
    VIDEO_SELECT_MODE,
    VIDEO_BROWSE_MODE,
    MUSIC_SELECT_MODE,
    MUSIC_BROWSE_MODE;

    private static CloudFragmentModeEnums currentMode = PRIVATE_BROWSE_MODE;
    public static CloudFragmentModeEnums getCurrentOperMode(){
        return currentMode;
    }
    /**
     * Stores the argument as given; with null, every is* query returns false and the toggles leave
     * it unchanged.
     */
    public static void setCurrentOperMode(CloudFragmentModeEnums mode){
        currentMode = mode;
    }

    /**
     * True for any of the five select variants, whatever the kind.
     */
    public static boolean isSelectMode(){
        return ( currentMode== PRIVATE_SELECT_MODE)
                || (currentMode == PUBLIC_SELECT_MODE)
                || (currentMode == ALBUM_SELECT_MODE)
                || (currentMode == VIDEO_SELECT_MODE)
                || (currentMode == MUSIC_SELECT_MODE);
    }

    public static boolean isPrivate(){
        return (currentMode == PRIVATE_BROWSE_MODE) || (currentMode == PRIVATE_SELECT_MODE);
    }

    public static boolean isPublic(){
        return (currentMode == PUBLIC_BROWSE_MODE) || (currentMode == PUBLIC_SELECT_MODE);
    }

    public static boolean isVideo(){
        return (currentMode == VIDEO_BROWSE_MODE) || (currentMode == VIDEO_SELECT_MODE);
    }

    public static boolean isMusic(){
        return (currentMode == MUSIC_BROWSE_MODE) || (currentMode == MUSIC_SELECT_MODE);
    }

    public static boolean isAlbum(){
        return (currentMode == ALBUM_BROWSE_MODE) || (currentMode == ALBUM_SELECT_MODE);
    }

    /**
     * Maps a browse mode to the select mode of the same kind, for example ALBUM_BROWSE_MODE to
     * ALBUM_SELECT_MODE. No later check tests a select value, so at most one branch fires, and a
     * mode that is already a select mode stays as it is.
     */
    public static void setSelectMode(){
        if(currentMode == PRIVATE_BROWSE_MODE){
            currentMode = PRIVATE_SELECT_MODE;
        }
        if(currentMode == PUBLIC_BROWSE_MODE){
            currentMode = PUBLIC_SELECT_MODE;
        }
        if(currentMode == ALBUM_BROWSE_MODE){
            currentMode = ALBUM_SELECT_MODE;
        }
        if(currentMode == VIDEO_BROWSE_MODE){
            currentMode = VIDEO_SELECT_MODE;
        }
        if(currentMode == MUSIC_BROWSE_MODE){
            currentMode = MUSIC_SELECT_MODE;
        }
    }

    /**
     * Reverse of setSelectMode, for example VIDEO_SELECT_MODE to VIDEO_BROWSE_MODE. The music
     * check comes before the video check, but this has no effect because only one branch can
     * match.
     */
    public static void setBrowseMode(){
        if(currentMode == PRIVATE_SELECT_MODE){
            currentMode = PRIVATE_BROWSE_MODE;
        }
        if(currentMode == PUBLIC_SELECT_MODE){
            currentMode = PUBLIC_BROWSE_MODE;
        }
        if(currentMode == ALBUM_SELECT_MODE){
            currentMode = ALBUM_BROWSE_MODE;
        }
        if(currentMode == MUSIC_SELECT_MODE){
            currentMode = MUSIC_BROWSE_MODE;
        }
        if(currentMode == VIDEO_SELECT_MODE){
            currentMode = VIDEO_BROWSE_MODE;
        }

    }
}
