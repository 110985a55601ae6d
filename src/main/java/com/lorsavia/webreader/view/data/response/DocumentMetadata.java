/*
 * Serializable reply record, through WSBase, describing one issue as a collection lists it:
 * identity and paths, titles and thumbnail, how readers log in, access and content flags, and
 * publish date. DocumentDetails extends it, so listing and detail replies share these fields.
 * Every member is a plain field with a getter and setter and no checks.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.view.data.DocumentDetails;

/**
 * An issue as listed in a collection; url is the document path relative to the service.
 */
public class DocumentMetadata extends WSBase {

    private int documentId;
    private String url;
    private String shortTitle;
    private String thumbnailImage;
    /**
     * Null when unset, or when the reply names a type the app does not know, since
     * LOGIN_TYPE.fromName returns null then; a switch on it throws NullPointerException unless
     * null is checked first.
     */
    private DocumentDetails.LOGIN_TYPE loginType;
    private String uaeLoginUrl;
    private String navigatorUrl;
    /**
     * Defaults to false, so a record built without this value reads as not authorized.
     */
    private boolean authorized;
    private boolean hasArticles;
    /**
     * nonReplica and replica are separate flags with no rule tying them here, so both can be true
     * or both false.
     */
    private boolean nonReplica;
    private boolean replica;
    /**
     * Kept as the raw string from the reply; no date parsing happens here.
     */
    private String digitalPublishDate;

    public int getDocumentId() {
        return documentId;
    }

    public void setDocumentId(int documentId) {
        this.documentId = documentId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getThumbnailImage() {
        return thumbnailImage;
    }

    public void setThumbnailImage(String thumbnailImage) {
        this.thumbnailImage = thumbnailImage;
    }

    public DocumentDetails.LOGIN_TYPE getLoginType() {
        return loginType;
    }

    public void setLoginType(DocumentDetails.LOGIN_TYPE loginType) {
        this.loginType = loginType;
    }

    public String getUaeLoginUrl() {
        return uaeLoginUrl;
    }

    public void setUaeLoginUrl(String uaeLoginUrl) {
        this.uaeLoginUrl = uaeLoginUrl;
    }

    public String getNavigatorUrl() {
        return navigatorUrl;
    }

    public void setNavigatorUrl(String navigatorUrl) {
        this.navigatorUrl = navigatorUrl;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }

    /**
     * Named isHasArticles so bean tools map it to the hasArticles property.
     */
    public boolean isHasArticles() {
        return hasArticles;
    }

    public void setHasArticles(boolean hasArticles) {
        this.hasArticles = hasArticles;
    }

    public boolean isNonReplica() {
        return nonReplica;
    }

    public void setNonReplica(boolean nonReplica) {
        this.nonReplica = nonReplica;
    }

    public boolean isReplica() {
        return replica;
    }

    public void setReplica(boolean replica) {
        this.replica = replica;
    }

    public String getDigitalPublishDate() {
        return digitalPublishDate;
    }

    public void setDigitalPublishDate(String digitalPublishDate) {
        this.digitalPublishDate = digitalPublishDate;
    }
}
