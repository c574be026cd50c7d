/*
 * A Parcelable record of one track that the player, playlists and screens pass around and read
 * directly through its public fields. The parcel order is fixed: the constructor reads the fields
 * in exactly the order writeToParcel writes them, so a field added to one must be added to the
 * other in the same place. The is* tests compare trackType to fixed strings, so an unknown or null
 * type makes all of them false.
 */
package cloud.lornevia.quranabdullahaljuhani;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type tells how it may be played: "download" (streamed or
 * downloaded), "stream" (streamed only), "local" (a file on the device) or "pending" (handed on by
 * another app).
 */
public class AudioItem implements Parcelable {
    public String fileUrl;
    public String title;
    public String description;
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public String artist;
    public String album;
    public String trackType;

    public AudioItem() {
    }

    protected AudioItem(Parcel in) {
        fileUrl = in.readString();
        title = in.readString();
        description = in.readString();
        date = in.readString();
        duration = in.readInt();
        artist = in.readString();
        album = in.readString();
        trackType = in.readString();
    }

    public boolean isSameAs(AudioItem other) {
        // Only URL and title are compared, both null-safe, so items that differ in other fields
        // still count as the same track.
        return other != null && equal(fileUrl, other.fileUrl) && equal(title, other.title);
    }

    public boolean isDownloadable() {
        return "download".equals(trackType);
    }

    public boolean isStreamOnly() {
        return "stream".equals(trackType);
    }

    public boolean isLocal() {
        return "local".equals(trackType);
    }

    public boolean isPending() {
        return "pending".equals(trackType);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileUrl);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeInt(duration);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(trackType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
