/*
 * Stand-in for a phone's media player, created by the stand-in Manager: it keeps the MMAPI states,
 * the media time, the loop count and the volume level, and reaches the end of media after the
 * media's real length, but makes no sound (there is no speaker here).
 */
package javax.microedition.media;

import javax.microedition.media.control.VolumeControl;

class SilentPlayer implements Player, VolumeControl {
    private static final String VOLUME = "VolumeControl";

    private final String type;
    private final long duration; // microseconds
    private int state = REALIZED;
    private int loopCount = 1;
    private long position; // media time when last started, moved or stopped, microseconds
    private long startedAt; // clock of the last start, milliseconds
    private int level = 100;
    private boolean muted;

    SilentPlayer(String type, long duration) {
        this.type = type;
        this.duration = duration;
    }

    /** Media time played through since the last start; the end of media stops the player. */
    private long played() {
        long at = position + (System.currentTimeMillis() - startedAt) * 1000;
        if (state == STARTED && loopCount > 0 && at >= duration * loopCount) {
            state = PREFETCHED;
            position = duration;
            return duration;
        }
        return state == STARTED ? at : position;
    }

    public void realize() {
        played();
        if (state == CLOSED) throw new IllegalStateException("closed");
    }

    public void prefetch() {
        realize();
        if (state == REALIZED) state = PREFETCHED;
    }

    public void start() {
        prefetch();
        if (state == STARTED) return;
        if (position >= duration) position = 0;
        startedAt = System.currentTimeMillis();
        state = STARTED;
    }

    public void stop() {
        realize();
        if (state != STARTED) return;
        position = duration > 0 ? played() % duration : 0;
        state = PREFETCHED;
    }

    public void deallocate() {
        stop();
        state = REALIZED;
    }

    public void close() {
        state = CLOSED;
    }

    public long setMediaTime(long now) {
        realize();
        position = Math.max(0, Math.min(now, duration));
        startedAt = System.currentTimeMillis();
        return position;
    }

    public long getMediaTime() {
        long at = played();
        return state == STARTED && duration > 0 ? at % duration : at;
    }

    public int getState() {
        played();
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    public void setLoopCount(int count) {
        if (getState() == STARTED) throw new IllegalStateException("started");
        if (count == 0) throw new IllegalArgumentException("loop count 0");
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {}

    public void removePlayerListener(PlayerListener listener) {}

    public Control[] getControls() {
        return new Control[] {this};
    }

    /** Answers the short and the full name of VolumeControl. */
    public Control getControl(String name) {
        return name.equals(VOLUME) || name.equals("javax.microedition.media.control." + VOLUME) ? this : null;
    }

    public int setLevel(int value) {
        level = Math.max(0, Math.min(value, 100));
        return level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }
}
