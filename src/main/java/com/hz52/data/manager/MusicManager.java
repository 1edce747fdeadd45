package com.hz52.data.manager;

import android.media.MediaPlayer;

import com.hz52.data.model.MomentsInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MusicManager {

    private static MusicManager sInstance = null;

    private MomentsInfo.Music parseMusic;
    /**
     * This map is static and shared by the whole process, separate from the instance. Nothing in
     * this class puts players into it or releases them.
     */
    public static Map<String, MediaPlayer> mediaPlayerMap = new HashMap<>();
    /** The players whose track is prepared; a tap on one that is still preparing waits for it. */
    public static Set<MediaPlayer> preparedPlayers = new HashSet<>();


    public static MusicManager getInstance() {

        if (sInstance == null) {
            sInstance = new MusicManager();
        }
        return sInstance;
    }

    public void setParseMusic(MomentsInfo.Music music) {
        this.parseMusic = music;
    }

    public MomentsInfo.Music getParseMusic() {
        return this.parseMusic;
    }

}
