package co.evrato.mercury.videoplayer.vast.model;

/**
 * The event names of a Linear ad's Tracking elements (VAST 2 and 3).
 */
public enum TRACKING_EVENTS_TYPE {
    creativeView, start, firstQuartile, midpoint, thirdQuartile, complete, mute, unmute, pause,
    rewind, resume, fullscreen, exitFullscreen, expand, collapse, acceptInvitation, close,
    closeLinear, skip, progress
}
