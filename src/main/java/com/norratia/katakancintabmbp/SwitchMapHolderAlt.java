package com.norratia.katakancintabmbp;

// Ordinal lookup tables for switches over the player's enums.
final class SwitchMapHolderAlt {
    /**
     * Each table maps an enum ordinal to a case number starting at 1, and unlisted ordinals stay
     * 0. The tables are sized from values(), so a larger enum cannot overrun the index.
     */
    static final int PLAY_ORDER_MAP[] = new int[PlaybackOrder.values().length];
    static final int PLAYLIST_STATUS_MAP[];
    static final int PLAYER_STATE_MAP[];
    static final int REPEAT_MODE_MAP[];

    static {
        // Each entry has its own try, so a constant missing at run time (NoSuchFieldError) leaves
        // only that slot at 0 while the rest still load.
        try {
            PLAY_ORDER_MAP[PlaybackOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAY_ORDER_MAP[PlaybackOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        PLAYLIST_STATUS_MAP = new int[PlaylistStatus.values().length];
        try {
            PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYLIST_STATUS_MAP[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        PLAYER_STATE_MAP = new int[PlayerState.values().length];
        try {
            PLAYER_STATE_MAP[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_MAP[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_MAP[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            PLAYER_STATE_MAP[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        REPEAT_MODE_MAP = new int[RepeatMode.values().length];
        try {
            REPEAT_MODE_MAP[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE_MAP[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            REPEAT_MODE_MAP[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
