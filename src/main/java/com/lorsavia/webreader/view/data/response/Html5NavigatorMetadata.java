package com.lorsavia.webreader.view.data.response;

import com.lorsavia.cms.data.ArticleData;
import com.lorsavia.webreader.util.Dimension;
import com.lorsavia.webreader.view.data.FeaturedArticle;

import java.util.List;

/**
 * Response bean for the HTML5 navigator; most fields are plain references, so lists passed in are
 * shared with the caller.
 */
public class Html5NavigatorMetadata extends WSBase {
	/**
	 * Fixed so serialized forms stay compatible while the field set stays the same.
	 */
	private static final long serialVersionUID = -6770682803467274728L;

	private String editionDir;
	
	private String shortTitle;
	
	/**
	 * The list of article data.
	 */
	private List<ArticleData> articles;

	/**
	 * List of featured articles.
	 */
	List<FeaturedArticle> featuredArticleList;
	
	/**
	 * Size of the thumbnail image.
	 */
	private Dimension thumbSize;

	/**
	 * Version of the data.
	 */
	private String version;
	
	/**
	 * Version of the server.
	 */
	private String serverVersion;
	
	/**
	 * Whether the data should be stored for offline use.
	 */
	private boolean supportOffline = true;
	
	/**
	 * If this is a preview.
	 */
	private boolean preview = false;
	
	/**
	 * The publication title.
	 */
	private String title;
	
	/**
	 * If this is a section.
	 */
	private boolean section = false;
	
	/**
	 * Custom LESS of the template.
	 */
	private String customLessString;
	
	/**
	 * If 'customLessString' should be the only LESS.
	 */
	private boolean customLessOnly = false;
	
	/**
	 * If all LESS values should be reset to default.
	 */
	private boolean resetLess = false;
	
	/**
	 * Collection name
	 */
	private String collectionName;
	
	/**
	 * Link to collection homepage
	 */
	private String homeUrl;

	private String documentUrl;
	
	private List<PageMetadata> pages;

	/**
	 * List of the section titles per issue
	 */
	private List<String> sectionTitles;

	/**
	 * List of the sections indexes per issue
	 */
	private List<Integer> sectionIndexes;

	/**
	 * Held as a single String rather than a list, so any structure inside it is up to producer and
	 * consumer.
	 */
	private String articleLayouts;

	/**
	 * The URL to the paged article.
	 */
	private String pagedArticleUrl;

	/**
	 * The description of the issue.
	 */
	private String documentDescription;

	/**
	 * Last modified value.
	 */
	private String lastModified;

	/**
	 * The thumbnail images for the 'fanned' cover images.
	 */
	private List<ImageData> coverImages;

	/**
	 * The list of the available edition views.
	 */
	private List<String> editionViews;

	/**
	 * The list of the available edition templates.
	 */
	private List<String> editionTemplates;

	/**
	 * Package-private like featuredArticleList; null until setAds is called.
	 */
	List<AdvertisementMetadata> ads;

	public List<AdvertisementMetadata> getAds() {
		return ads;
	}

	public void setAds(List<AdvertisementMetadata> ads) {
		this.ads = ads;
	}

	/**
	 * @return the documentUrl
	 */
	public String getDocumentUrl() {
		return documentUrl;
	}

	/**
	 * @param documentUrl the documentUrl to set
	 */
	public void setDocumentUrl(String documentUrl) {
		this.documentUrl = documentUrl;
	}

	/**
	 * @return the pages
	 */
	public List<PageMetadata> getPages() {
		return pages;
	}

	/**
	 * @param pages the pages to set
	 */
	public void setPages(List<PageMetadata> pages) {
		this.pages = pages;
	}

	/**
	 * Returns the list of articles.
	 * 
	 * @return the list of articles.
	 */
	public List<ArticleData> getArticles() {
		return articles;
	}

	/**
	 * Sets the list of articles.
	 * 
	 * @param articles
	 *            list of articles.
	 */
	public void setArticles(List<ArticleData> articles) {
		this.articles = articles;
	}
	
	/**
	 * Returns the size of the thumbnail image to use.
	 * 
	 * @return the size of the thumbnail image.
	 */
	public Dimension getThumbSize() {
		return thumbSize;
	}

	/**
	 * Sets the size of the thumbnail images for use.
	 * 
	 * @param thumbSize
	 *            dimension of the thumbnail
	 */
	public void setThumbSize(Dimension thumbSize) {
		this.thumbSize = thumbSize;
	}
	
	/**
	 * The version of this package.
	 * @return version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * The version of this package.
	 * @param version - version
	 */
	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * The version of the server (not to get confused with {@link #getVersion()}
	 * @return version
	 */
	public String getServerVersion() {
		return serverVersion;
	}

	/**
	 * The version of the server (not to get confused with {@link #getVersion()}
	 * @param serverVersion - version
	 */
	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}

	
	public boolean isSupportOffline() {
		return supportOffline;
	}

	public void setSupportOffline(boolean supportOffline) {
		this.supportOffline = supportOffline;
	}
	
	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isSection() {
		return section;
	}

	public void setSection(boolean section) {
		this.section = section;
	}

	public String getCustomLessString() {
		return customLessString;
	}

	public void setCustomLessString(String customLessString) {
		this.customLessString = customLessString;
	}

	public boolean isCustomLessOnly() {
		return customLessOnly;
	}

	public void setCustomLessOnly(boolean customLessOnly) {
		this.customLessOnly = customLessOnly;
	}

	public boolean isResetLess() {
		return resetLess;
	}

	public void setResetLess(boolean resetLess) {
		this.resetLess = resetLess;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public List<String> getSectionTitles() {
		return sectionTitles;
	}

	public void setSectionTitles(List<String> sectionTitles) {
		this.sectionTitles = sectionTitles;
	}

	public List<Integer> getSectionIndexes() {
		return sectionIndexes;
	}

	public void setSectionIndexes(List<Integer> sectionIndexes) {
		this.sectionIndexes = sectionIndexes;
	}

	public String getArticleLayouts() {
		return articleLayouts;
	}

	public void setArticleLayouts(String articleLayouts) {
		this.articleLayouts = articleLayouts;
	}

	public String getPagedArticleUrl() {
		return pagedArticleUrl;
	}

	public void setPagedArticleUrl(String pagedArticleUrl) {
		this.pagedArticleUrl = pagedArticleUrl;
	}

	/**
	 * Returns the list of featured articles.
	 * @return the list of featured articles.
	 */
	public List<FeaturedArticle> getFeaturedArticleList() {
		return featuredArticleList;
	}

	/**
	 * Sets the list of featured articles.
	 * @param featuredArticleList the list of featured articles to set.
	 */
	public void setFeaturedArticleList(List<FeaturedArticle> featuredArticleList) {
		this.featuredArticleList = featuredArticleList;
	}

	/**
	 * Returns the issue description.
	 * @return Issue description.
	 */
	public String getDocumentDescription() {
		return documentDescription;
	}

	/**
	 * Sets the issue description.
	 * @param documentDescription the description for this issue.
	 */
	public void setDocumentDescription(String documentDescription) {
		this.documentDescription = documentDescription;
	}

	/**
	 * Returns the last modified value.
	 * @return Last modified value.
	 */
	public String getLm() {
		return lastModified;
	}

	/**
	 * Sets the last modified value.
	 * @param lastModified the last modified value for this issue.
	 */
	public void setLm(String lastModified) {
		this.lastModified = lastModified;
	}

	/**
	 * Returns the thumbnail images.
	 */
	public List<ImageData> getCoverImages() {
		return coverImages;
	}

	/**
	 * Sets the thumbnail images.
	 * @param coverImages the list of cover images for this issue.
	 */
	public void setCoverImages(List<ImageData> coverImages) {
		this.coverImages = coverImages;
	}

	public List<String> getEditionViews() {
		return editionViews;
	}

	public void setEditionViews(List<String> editionViews) {
		this.editionViews = editionViews;
	}

	public List<String> getEditionTemplates() {
		return editionTemplates;
	}

	public void setEditionTemplates(List<String> editionTemplates) {
		this.editionTemplates = editionTemplates;
	}

	public String getEditionDir() {
		return editionDir;
	}

	public void setEditionDir(String editionDir) {
		this.editionDir = editionDir;
	}

	public String getShortTitle() {
		return shortTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public String getHomeUrl() {
		return homeUrl;
	}

	public void setHomeUrl(String homeUrl) {
		this.homeUrl = homeUrl;
	}

}
