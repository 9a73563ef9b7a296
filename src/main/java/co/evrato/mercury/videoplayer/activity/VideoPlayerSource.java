/*
 * Carries what the player activity needs through an Intent: a thumbnail URL, a URL per VideoType
 * and whether the content is 360. writeToParcel stores the thumbnail string, the flag as text and
 * a Bundle holding the map as a Serializable. The Parcel constructor reads the same three in the
 * same order, so both must change together.
 */
package co.evrato.mercury.videoplayer.activity;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.HashMap;

public class VideoPlayerSource implements Parcelable {
    public String thumbnailUrl;
    public HashMap<VideoType, String> videoUrls;
    public boolean video360;

    public VideoPlayerSource(String thumbnailUrl, HashMap<VideoType, String> videoUrls, boolean video360) {
        this.thumbnailUrl = thumbnailUrl;
        this.videoUrls = videoUrls;
        this.video360 = video360;
    }

    public VideoPlayerSource(Parcel in) {

        thumbnailUrl = in.readString();
        // The flag travels as the text true or false; Boolean.valueOf turns anything else, null
        // included, into false.
        video360 = Boolean.valueOf(in.readString());
        Bundle bundle = in.readBundle();
        videoUrls = (HashMap<VideoType, String>) bundle.getSerializable("videoUrls");

    }

    public static final Creator<VideoPlayerSource> CREATOR = new Creator<VideoPlayerSource>() {
        @NonNull
        @Override
        public VideoPlayerSource createFromParcel(Parcel in) {
            return new VideoPlayerSource(in);
        }

        @NonNull
        @Override
        public VideoPlayerSource[] newArray(int size) {
            return new VideoPlayerSource[size];
        }
    };

    public String getThumbnailUrl() {

        return thumbnailUrl;
    }

    public HashMap<VideoType, String> getVideoUrls() {

        // Returns the stored map itself, so changes made through it show up in this source.
        return videoUrls;
    }

    public boolean isVideo360() {

        return video360;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {

        parcel.writeString(thumbnailUrl);
        parcel.writeString(String.valueOf(video360));
        Bundle bundle = new Bundle();
        bundle.putSerializable("videoUrls", videoUrls);
        parcel.writeBundle(bundle);
    }
}
