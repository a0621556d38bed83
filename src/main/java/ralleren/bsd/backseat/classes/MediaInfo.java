package ralleren.bsd.backseat.classes;

/**
 * One home-screen media item from API 11 (GetBackSeatDeviceMediaLinks).
 */
public class MediaInfo {

    private String id = "";
    private String link = "";
    private String mediaType = "";
    private String mediaName = "";
    // seconds the item stays on screen; the back office may leave it out
    private int mediaAppearanceTime = 10;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public void setMediaName(String mediaName) {
        this.mediaName = mediaName;
    }

    public int getMediaAppearanceTime() {
        return mediaAppearanceTime;
    }

    public void setMediaAppearanceTime(int mediaAppearanceTime) {
        this.mediaAppearanceTime = mediaAppearanceTime;
    }
}
