package com.lorsavia.webreader.view.data.response;

import java.util.List;

/**
 * An advertisement, and the reply that carries them: a single (sponsored) ad fills the fields
 * itself, while a full reply lists the ads in advertisements. size names the screen the ad fits
 * ("iphone", "ipad" or "ipad-landscape").
 */
public class AdvertisementMetadata extends WSBase {

    private String imageLink;
    private String url;
    private String trackingId;
    /**
     * Kept as text, one of "iphone", "ipad" or "ipad-landscape"; nothing here rejects other
     * values.
     */
    private String size;
    /**
     * Null for a single ad, which uses its own fields; a full reply lists its ads here, each of
     * this same type.
     */
    private List<AdvertisementMetadata> advertisements;

    public String getImageLink() {
        return imageLink;
    }

    public void setImageLink(String imageLink) {
        this.imageLink = imageLink;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public List<AdvertisementMetadata> getAdvertisements() {
        return advertisements;
    }

    public void setAdvertisements(List<AdvertisementMetadata> advertisements) {
        this.advertisements = advertisements;
    }
}
