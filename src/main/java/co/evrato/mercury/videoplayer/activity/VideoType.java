package co.evrato.mercury.videoplayer.activity;

/**
 * The items of a playlist in playing order: two ads (VAST tag URLs) before the content.
 */
public enum VideoType {
    Sponsor,
    PreRoll,
    Content;

    public boolean hasNext() {
        return ordinal() < values().length - 1;
    }

    public VideoType next() {
        return values()[ordinal() + 1];
    }
}
