/*
 * Describes one page of a reply as a mutable, serializable bean, each getter and setter passing
 * its field straight through. Portrait and landscape placements sit in separate lists of the same
 * types: links in two LinkData lists, and media and popups in four MediaData lists.
 */
package com.lorsavia.webreader.view.data.response;

import java.io.Serializable;
import java.util.List;

/**
 * One replica page: its images, the articles on it, and the links and media placed on it in
 * portrait and landscape layout. spread holds the 1-based page numbers shown together.
 */
public class PageMetadata implements Serializable {

    /**
     * A plain int, so an unset page number reads as 0 rather than null.
     */
    private int pageNumber;
    private String folio;
    private String image;
    private String tnImage;
    /**
     * Arrays and lists are stored and returned by reference and stay null until set; no empty
     * default is made.
     */
    private String[] articleIds;
    /**
     * Set on its own, not worked out from the links list.
     */
    private boolean hasLinks;
    /**
     * Integer objects rather than int, so an element may be null; a two-page spread of pages 2 and
     * 3 would hold {2, 3}.
     */
    private Integer[] spread;
    private List<LinkData> links;
    private List<LinkData> landscapeLinks;
    private List<MediaData> media;
    private List<MediaData> popups;
    private List<MediaData> landscapeMedia;
    private List<MediaData> landscapePopups;
    /**
     * A single address for the whole page, with no landscape counterpart.
     */
    private String shareUrl;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public String getFolio() {
        return folio;
    }

    public void setFolio(String folio) {
        this.folio = folio;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getTnImage() {
        return tnImage;
    }

    public void setTnImage(String tnImage) {
        this.tnImage = tnImage;
    }

    public String[] getArticleIds() {
        return articleIds;
    }

    public void setArticleIds(String[] articleIds) {
        this.articleIds = articleIds;
    }

    /**
     * Named with get rather than is; JavaBeans tools accept either for a boolean, and the property
     * is still hasLinks.
     */
    public boolean getHasLinks() {
        return hasLinks;
    }

    public void setHasLinks(boolean hasLinks) {
        this.hasLinks = hasLinks;
    }

    public Integer[] getSpread() {
        return spread;
    }

    public void setSpread(Integer[] spread) {
        this.spread = spread;
    }

    public List<LinkData> getLinks() {
        return links;
    }

    public void setLinks(List<LinkData> links) {
        this.links = links;
    }

    public List<LinkData> getLandscapeLinks() {
        return landscapeLinks;
    }

    public void setLandscapeLinks(List<LinkData> landscapeLinks) {
        this.landscapeLinks = landscapeLinks;
    }

    public List<MediaData> getMedia() {
        return media;
    }

    public void setMedia(List<MediaData> media) {
        this.media = media;
    }

    public List<MediaData> getPopups() {
        return popups;
    }

    public void setPopups(List<MediaData> popups) {
        this.popups = popups;
    }

    public List<MediaData> getLandscapeMedia() {
        return landscapeMedia;
    }

    public void setLandscapeMedia(List<MediaData> landscapeMedia) {
        this.landscapeMedia = landscapeMedia;
    }

    public List<MediaData> getLandscapePopups() {
        return landscapePopups;
    }

    public void setLandscapePopups(List<MediaData> landscapePopups) {
        this.landscapePopups = landscapePopups;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }
}
