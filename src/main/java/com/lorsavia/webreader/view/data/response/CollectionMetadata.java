/*
 * A serializable response bean that carries one collection's metadata to the client: its titles
 * and description, the links for subscribing, support, store, search and account management, the
 * metadata of its documents and the details of its latest document. It holds no logic; every
 * member is a private field with a plain getter and setter that store or return the value as
 * given. A few fields start with defaults, so a caller that never sets them still sends a value: a
 * validation frequency of 3600, sharing and app flags set to true, hasMore set to false and the
 * authentication type set to null.
 */
package com.lorsavia.webreader.view.data.response;

import com.lorsavia.webreader.view.data.DocumentDetails;

import java.io.Serializable;
import java.util.List;

/**
 * Extends WSBase and adds only fields and accessors of its own.
 */
public class CollectionMetadata extends WSBase implements Serializable {

    private String collection;
    private String title;
    private String shortTitle;
    private String subscribeUrl;
    /**
     * Boxed, so a caller can store null through the setter; the 3600 default holds only until the
     * setter is called.
     */
    private Long subscriptionValidationFrequency = 3600L; 
    /**
     * The list reference is stored as given, so later changes to that list are seen through this
     * object.
     */
    private List<DocumentMetadata> documents;
    private String description;
    private String digitalSupportUrl;
    private String subscriberId;
    private String mobileCommerceUrl;
    private String manageAccountUrl;
    private String publisherInfo;
    private String contactUs;
    /**
     * Primitive, so it reads false until it is set.
     */
    private boolean currentInAppSubscriber;
    /**
     * Null means no authentication type has been chosen for the collection.
     */
    private DocumentDetails.LOGIN_TYPE authenticationType = null;
    /**
     * The array is kept by reference, not copied.
     */
    private String[] suppressedLinks;
    private String fannedCoversImage;
    private String feedsNavigationUrl;
    /**
     * Kept as text; nothing here parses it or checks its range.
     */
    private String bpaAccessTimeout;
    private boolean useGrid;
    private DocumentDetails latestDocumentDetails;
    /**
     * Starts true, so sharing stays on unless a caller turns it off.
     */
    private boolean mobileAppSharingEnabled = true;
    private String searchUrl;
    private String storeUrl;
    private String storeVideoUrl;
    /**
     * Starts true until a caller sets it to false.
     */
    private boolean app = true;
    /**
     * Starts false, so a response reports no further documents unless this is set.
     */
    private boolean hasMore = false;

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    public String getSubscribeUrl() {
        return subscribeUrl;
    }

    public void setSubscribeUrl(String subscribeUrl) {
        this.subscribeUrl = subscribeUrl;
    }

    /**
     * Returns null if setDocuments was never called.
     */
    public List<DocumentMetadata> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DocumentMetadata> documents) {
        this.documents = documents;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDigitalSupportUrl() {
        return digitalSupportUrl;
    }

    public void setDigitalSupportUrl(String digitalSupportUrl) {
        this.digitalSupportUrl = digitalSupportUrl;
    }

    /**
     * @param subscriberId the subscriberId to set
     */
    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    /**
     * @return the subscriberId
     */
    public String getSubscriberId() {
        return subscriberId;
    }

    public String getMobileCommerceUrl() {
        return mobileCommerceUrl;
    }

    public void setMobileCommerceUrl(String mobileCommerceUrl) {
        this.mobileCommerceUrl = mobileCommerceUrl;
    }

    public void setManageAccountUrl(String manageAccountUrl) {
        this.manageAccountUrl = manageAccountUrl;
    }

    public String getManageAccountUrl() {
        return manageAccountUrl;
    }

    /**
     * @return the publisherInfo
     */
    public String getPublisherInfo() {
        return publisherInfo;
    }

    /**
     * @param publisherInfo the publisherInfo to set
     */
    public void setPublisherInfo(String publisherInfo) {
        this.publisherInfo = publisherInfo;
    }

    /**
     * @return the contactUs
     */
    public String getContactUs() {
        return contactUs;
    }

    /**
     * @param contactUs the contactUs to set
     */
    public void setContactUs(String contactUs) {
        this.contactUs = contactUs;
    }

    public void setCurrentInAppSubscriber(boolean currentInAppSubscriber) {
        this.currentInAppSubscriber = currentInAppSubscriber;
    }

    /**
     * The "is" prefix exposes this as the boolean bean property currentInAppSubscriber.
     */
    public boolean isCurrentInAppSubscriber() {
        return currentInAppSubscriber;
    }

    public void setAuthenticationType(DocumentDetails.LOGIN_TYPE authenticationType) {
        this.authenticationType = authenticationType;
    }

    /**
     * Returns null unless a type was set.
     */
    public DocumentDetails.LOGIN_TYPE getAuthenticationType() {
        return authenticationType;
    }

    /**
     * Returns the stored array itself, so writing into it changes this object's state.
     */
    public String[] getSuppressedLinks() {
        return suppressedLinks;
    }

    public void setSuppressedLinks(String[] suppressedLinks) {
        this.suppressedLinks = suppressedLinks;
    }

    public void setFannedCoversImage(String fannedCoversImage) {
        this.fannedCoversImage = fannedCoversImage;
    }

    public String getFannedCoversImage() {
        return fannedCoversImage;
    }

    public String getFeedsNavigationUrl() {
        return feedsNavigationUrl;
    }

    public void setFeedsNavigationUrl(String feedsNavigationUrl) {
        this.feedsNavigationUrl = feedsNavigationUrl;
    }

    public void setBpaAccessTimeout(String bpaAccessTimeout) {
        this.bpaAccessTimeout = bpaAccessTimeout;
    }

    public String getBpaAccessTimeout() {
        return bpaAccessTimeout;
    }

    /**
     * Returns the frequency at which the subscription is validated.
     * @return the subscription validation frequency
     */
    public Long getSubscriptionValidationFrequency() {
        return this.subscriptionValidationFrequency;
    }

    /**
     * Sets the frequency at which the subscription is validated.
     * @param frequency
     */
    public void setSubscriptionValidationFrequency(Long frequency) {
        // Stores the value without any check, so null, zero or a negative number is kept as it is.
        this.subscriptionValidationFrequency = frequency;
    }

    public boolean isUseGrid() {
        return useGrid;
    }

    public void setUseGrid(boolean useGrid) {
        this.useGrid = useGrid;
    }

    /**
     * Returns null until the latest document's details are set.
     */
    public DocumentDetails getLatestDocumentDetails() {
        return latestDocumentDetails;
    }

    public void setLatestDocumentDetails(DocumentDetails latestDocumentDetails) {
        this.latestDocumentDetails = latestDocumentDetails;
    }
    
	public boolean isMobileAppSharingEnabled() {
		return mobileAppSharingEnabled;
	}

	public void setMobileAppSharingEnabled(boolean mobileAppSharingEnabled) {
		this.mobileAppSharingEnabled = mobileAppSharingEnabled;
	}

    public void setSearchUrl(String searchUrl) {
        this.searchUrl = searchUrl;
    }


    public String getSearchUrl() {
        return searchUrl;
    }


    public String getStoreUrl() {
        return storeUrl;
    }


    public void setStoreUrl(String storeUrl) {
        this.storeUrl = storeUrl;
    }


    public String getStoreVideoUrl() {
        return storeVideoUrl;
    }


    public void setStoreVideoUrl(String storeVideoUrl) {
        this.storeVideoUrl = storeVideoUrl;
    }


	/**
	 * Under the JavaBeans naming rule the property read here is "app".
	 */
	public boolean isApp() {
		return app;
	}


	public void setApp(boolean app) {
		this.app = app;
	}


	/**
	 * The "is" prefix drops under bean naming, so the property read here is "hasMore".
	 */
	public boolean isHasMore() {
		return hasMore;
	}


	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	
}
