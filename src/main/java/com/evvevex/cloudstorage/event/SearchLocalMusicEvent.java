/*
 * Carries the two results of a local music search: all local tracks, and the tracks not yet backed
 * up.
 */
package com.evvevex.cloudstorage.event;

import com.evvevex.cloudstorage.bean.MusicShowBean;

import java.util.ArrayList;
import java.util.List;

public class SearchLocalMusicEvent {
    /**
     * allMusicBeans            所有本地音乐
     * notBackupMusicBeans      未备份的音乐
     */
    private List<MusicShowBean> allMusicBeans = new ArrayList<>();
    private List<MusicShowBean> notBackupMusicBeans = new ArrayList<>();

    /**
     * Replaces the empty default lists with the arguments, so passing null makes the matching
     * getter return null rather than an empty list.
     */
    public SearchLocalMusicEvent(List<MusicShowBean> allMusic,List<MusicShowBean> notBackupMusic) {
        allMusicBeans = allMusic;
        notBackupMusicBeans = notBackupMusic;
    }

    public List<MusicShowBean> getAllMusic() {
        return allMusicBeans;
    }
    public List<MusicShowBean> getNotBackupMusic() {
        return notBackupMusicBeans;
    }

}
