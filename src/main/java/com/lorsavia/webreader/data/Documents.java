/*
 * Holds one document's record: ids, titles, dates, location and URL, plus the sets and lists that
 * configure it, such as pages, features, styles, subscription settings, UI languages and named
 * extension values. Most members are plain accessors. The single-item getters for branding,
 * collection, initial setting and UI language return the first element of their set, whose order
 * depends on the Set class supplied. getCollectionId keeps the chosen collection in a field, and
 * the two getConfigDocumentSubscribe lookups scan the subscription set for a matching
 * authentication type.
 */
package com.lorsavia.webreader.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Documents implements Serializable
{
    public final static String TITLE_UNKNOWN = "TITLE_UNKNOWN"; 
    
    public Documents()
    {
    }

    /**
     * Sets only the two ids; every other field keeps its default.
     */
    public Documents(int documentId, int lorsaviaId)
    {
        this.documentId = documentId;
        this.lorsaviaId = lorsaviaId;
    }

    public String getBasename()
    {
        return this.basename;
    }

    /**
     * Returns null when brandings is null or empty; otherwise it returns the first element the
     * iterator yields, which depends on the order of the supplied Set.
     */
    public ConfigNavigatorBranding getBranding()
    {
        return  (brandings != null && !brandings.isEmpty()) ? brandings.iterator().next() : null;
    }
    
    public Set<ConfigNavigatorBranding> getBrandings()
    {
        return this.brandings;
    }

    /**
     * Goes through getCollections rather than reading the field, and returns null for a null or
     * empty set. Collections is not imported from java.util here, so the name refers to a class in
     * this package that has a collection id.
     */
    public Collections getCollection()
    {
        return (getCollections() == null || getCollections().isEmpty()) ? null : getCollections().iterator().next();
    }
    
    
    /**
     * On first use, stores the first collection in the collection field, then reads its id;
     * returns 0 when there is none. Once that value is stored, a later setCollections does not
     * change the result. An empty set leaves the field null, so each call tries again.
     */
    public int getCollectionId()
    {
        if(collection == null)
            collection =getCollection();
        return collection != null ? collection.getCollectionId() : 0;
    }

    public Set<Collections> getCollections()
    {
        return this.collections;
    }

    public Set<ConfigDocumentFeatures> getConfigDocumentFeatures()
    {
        return this.configDocumentFeatures;
    }
    
    public Set<ConfigDocumentReferrerAuthentication> getConfigDocumentReferrerAuthentication()
    {
        return this.configDocumentReferrerAuthentication;
    }

    public Set<ConfigDocumentSubscribe> getConfigDocumentSubscribe()
    {
        return this.configDocumentSubscribe;
    }

    /**
     * Returns the first entry, in the set's iteration order, whose key has the given
     * authentication type id, or null if none does. The set starts as an empty LinkedHashSet, but
     * if it was set to null, the iterator call throws NullPointerException.
     */
    public ConfigDocumentSubscribe getConfigDocumentSubscribe(int authenticationTypeId)
    {
        for (Iterator<ConfigDocumentSubscribe> iterator = configDocumentSubscribe.iterator(); iterator
                .hasNext();)
        {
            ConfigDocumentSubscribe config = iterator.next();
            if (config.getId().getAuthenticationTypeId() == authenticationTypeId)
                return config;
        }

        return null;
    }

    /**
     * Matches on the name of the authentication type. An entry with no authentication type, or
     * with a null type name, matches only a request for "cookie". The first hit wins, so an
     * untyped entry that comes before one explicitly named cookie is the one returned. A null
     * argument throws NullPointerException once an untyped entry is reached.
     */
    public ConfigDocumentSubscribe getConfigDocumentSubscribe(String authenticationTypeName)
    {
        for (Iterator<ConfigDocumentSubscribe> iterator = configDocumentSubscribe.iterator(); iterator
                .hasNext();)
        {
            ConfigDocumentSubscribe config = iterator.next();
            if (config.getAuthenticationType() != null
                    && config.getAuthenticationType().getAuthenticationType() != null)
            {
                if (config.getAuthenticationType().getAuthenticationType()
                        .equals(authenticationTypeName))
                    return config;
            }
            else if (authenticationTypeName.equals("cookie"))
            {
                return config;
            }
        }

        return null;
    }
    
    public ConfigFiles getConfigFile()
    {
        return this.configFile;
    }

    public Set<ConfigNavigatorFeatures> getConfigNavigatorFeatures()
    {
        return this.configNavigatorFeatures;
    }

    public Set<ConfigPageviewerFeatures> getConfigPageviewerFeatures()
    {
        return this.configPageviewerFeatures;
    }

    public List<ConfigTocFeatures> getConfigTocFeatures()
    {
        return this.configTocFeatures;
    }

    public Set<Pages> getCurrentPages()
    {
        return this.currentPages;
    }

    public Date getDigitalPublishDate()
    {
        return this.digitalPublishDate;
    }

    public String getDocumentDescription()
    {
        return this.documentDescription;
    }

    public int getDocumentId()
    {
        return this.documentId;
    }

    public List<DocumentPages> getDocumentPages()
    {
        return documentPages;
    }

    public Set<ConfigDocumentStyle> getDocumentStyles()
    {
        return this.documentStyles;
    }

    public DocumentTypes getDocumentType()
    {
        return this.documentType;
    }

    public String getEdition()
    {
        return this.edition;
    }

    public String getEditionType()
    {
        return this.editionType;
    }

    /**
     * Uses the same first-element rule as getBranding: null when the set is null or empty.
     */
    public ConfigDocumentInitialSettings getInitialSetting()
    {       
        return  (initialSettings != null && !initialSettings.isEmpty()) ? initialSettings.iterator().next() : null;
    }
    
    public Set<ConfigDocumentInitialSettings> getInitialSettings()
    {
        return this.initialSettings;
    }

    public String getLocation()
    {
        return this.location;
    }

    public Date getModified()
    {
        return this.modified;
    }

    public List<Pages> getPages()
    {
        return this.pages;
    }

    public List<ConfigPopupcards> getPopupcards()
    {
        return this.popupcards;
    }

    public String getReferenceName()
    {
        return this.referenceName;
    }

    public String getShortTitle()
    {
        return this.shortTitle;
    }

    public Set<SubscriberAccess> getSubscriberAccess()
    {
        return this.subscriberAccess;
    }

    public Set<Templates> getTemplates()
    {
        return this.templates;
    }

    public int getLorsaviaId()
    {
        return this.lorsaviaId;
    }

    public String getTitle()
    {
        return this.title;
    }

    /**
     * Uses the same first-element rule as getBranding: null when uiLanguages is null or empty.
     */
    public ConfigDocumentUiLanguage getUiLanguage()
    {      
        return  (uiLanguages != null && !uiLanguages.isEmpty()) ? uiLanguages.iterator().next() : null;
    }
    
    public Set<ConfigDocumentUiLanguage> getUiLanguages()
    {
        return this.uiLanguages;
    }

   
    public Set<DocumentExt> getDocumentExts()
    {
        return documentExts;
    }

    public String getUrl()
    {
        return this.url;
    }

    public List<ZoomLevels> getZoomLevels()
    {
        return this.zoomLevels;
    }

    public void setBasename(String basename)
    {
        this.basename = basename;
    }

    public void setBrandings(Set<ConfigNavigatorBranding> brandings)
    {
        this.brandings = brandings;
    }

    /**
     * Replaces the set but leaves unchanged any collection that getCollectionId has already
     * stored.
     */
    public void setCollections(Set<Collections> collections)
    {
        this.collections = collections;
    }

    public void setConfigDocumentFeatures(Set<ConfigDocumentFeatures> configDocumentFeatures)
    {
        this.configDocumentFeatures = configDocumentFeatures;
    }

    public void setConfigDocumentReferrerAuthentication(
            Set<ConfigDocumentReferrerAuthentication> configDocumentReferrerAuthentication)
    {
        this.configDocumentReferrerAuthentication = configDocumentReferrerAuthentication;
    }
    
    public void setConfigDocumentSubscribe(Set<ConfigDocumentSubscribe> configDocumentSubscribe)
    {
        this.configDocumentSubscribe = configDocumentSubscribe;
    }

    public void setConfigFile(ConfigFiles configFile)
    {
        this.configFile = configFile;
    }

    public void setConfigNavigatorFeatures(Set<ConfigNavigatorFeatures> configNavigatorFeatures)
    {
        this.configNavigatorFeatures = configNavigatorFeatures;
    }

    public void setConfigPageviewerFeatures(Set<ConfigPageviewerFeatures> configPageviewerFeatures)
    {
        this.configPageviewerFeatures = configPageviewerFeatures;
    }

    public void setConfigTocFeatures(List<ConfigTocFeatures> configTocFeatures)
    {
        this.configTocFeatures = configTocFeatures;
    }

    public void setCurrentPages(Set<Pages> currentPages)
    {
        this.currentPages = currentPages;
    }

    public void setDigitalPublishDate(Date digitalPublishDate)
    {
        this.digitalPublishDate = digitalPublishDate;
    }

    public void setDocumentDescription(String documentDescription)
    {
        this.documentDescription = documentDescription;
    }

    public void setDocumentId(int documentId)
    {
        this.documentId = documentId;
    }

    public void setDocumentPages(List<DocumentPages> documentPages)
    {
        this.documentPages = documentPages;
    }

    public void setDocumentStyles(Set<ConfigDocumentStyle> documentStyles)
    {
        this.documentStyles = documentStyles;
    }

    public void setDocumentType(DocumentTypes documentType)
    {
        this.documentType = documentType;
    }

    public void setEdition(String edition)
    {
        this.edition = edition;
    }

    public void setEditionType(String editionType)
    {
        this.editionType = editionType;
    }

    public void setInitialSettings(Set<ConfigDocumentInitialSettings> initialSettings)
    {
        this.initialSettings = initialSettings;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setModified(Date modified)
    {
        this.modified = modified;
    }

    public void setPages(List<Pages> pages)
    {
        this.pages = pages;
    }

    public void setPopupcards(List<ConfigPopupcards> popupcards)
    {
        this.popupcards = popupcards;
    }

    public void setReferenceName(String referenceName)
    {
        this.referenceName = referenceName;
    }

    public void setShortTitle(String shortTitle)
    {
        this.shortTitle = shortTitle;
    }

    public void setSubscriberAccess(Set<SubscriberAccess> subscriberAccess)
    {
        this.subscriberAccess = subscriberAccess;
    }

    public void setTemplates(Set<Templates> templates)
    {
        this.templates = templates;
    }

    public void setLorsaviaId(int lorsaviaId)
    {
        this.lorsaviaId = lorsaviaId;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setUiLanguages(Set<ConfigDocumentUiLanguage> uiLanguages)
    {
        this.uiLanguages = uiLanguages;
    }
    
    public void setDocumentExts (Set<DocumentExt> documentExts)
    {
        this.documentExts = documentExts;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setZoomLevels(List<ZoomLevels> zoomLevels)
    {
        this.zoomLevels = zoomLevels;
    }

    
    public void setArticles(List<DocumentArticle> articles)
    {
        this.articles = articles;
    }

    public List<DocumentArticle> getArticles()
    {
        return articles;
    }
    
    private String basename;
    private ConfigFiles configFile;

    private int documentId;
    private int lorsaviaId;
    private Date digitalPublishDate;
    private String documentDescription;
    private String edition;
    private String editionType;
    private String location;
    private Date modified;
    private String referenceName;
    private String shortTitle;
    private String title;
    private String url;
    /**
     * Filled by getCollectionId from the first element of collections and never cleared
     * afterwards.
     */
    private Collections collection = null;
    /**
     * Starts empty rather than null, so getCollection and getCollectionId work on a new instance.
     */
    private Set<Collections> collections = new HashSet<Collections>(0);
    /**
     * Starts null, like brandings, uiLanguages and documentExts; the single-item getters check for
     * that.
     */
    private Set<ConfigDocumentInitialSettings> initialSettings;
    private Set<ConfigNavigatorBranding> brandings;
    private Set<Pages> currentPages = new HashSet<Pages>(0);
    private Set<Templates> templates = new HashSet<Templates>(0);
    private List<ConfigPopupcards> popupcards = new ArrayList<ConfigPopupcards>();
    private Set<ConfigDocumentFeatures> configDocumentFeatures = new LinkedHashSet<ConfigDocumentFeatures>();
    private Set<ConfigDocumentUiLanguage> uiLanguages;
    
    /**
     * Insertion-ordered by default, so the lookups by authentication type return the
     * earliest-added match. Passing a different Set to the setter can lose that order.
     */
    private Set<ConfigDocumentSubscribe> configDocumentSubscribe = new LinkedHashSet<ConfigDocumentSubscribe>();
    private Set<ConfigDocumentReferrerAuthentication> configDocumentReferrerAuthentication = new LinkedHashSet<ConfigDocumentReferrerAuthentication>();
    private Set<ConfigNavigatorFeatures> configNavigatorFeatures = new LinkedHashSet<ConfigNavigatorFeatures>(0);
    
    /**
     * Null until set, unlike most collections here, so callers must check before iterating.
     */
    private Set<DocumentExt> documentExts;
    
    /**
     * These lists keep the order they were built in, unlike currentPages, templates and
     * subscriberAccess, which are HashSets.
     */
    private List<ConfigTocFeatures> configTocFeatures = new ArrayList<ConfigTocFeatures>(0);
    private List<ZoomLevels> zoomLevels = new ArrayList<ZoomLevels>(0);
    private List<DocumentArticle> articles = new ArrayList<DocumentArticle>(0);
    
    private List<Pages> pages = new ArrayList<Pages>(0);
    private List<DocumentPages> documentPages = new ArrayList<DocumentPages>(0);
    private Set<ConfigDocumentStyle> documentStyles = new LinkedHashSet<ConfigDocumentStyle>();

    private Set<ConfigPageviewerFeatures> configPageviewerFeatures = new LinkedHashSet<ConfigPageviewerFeatures>(
            0);
    
    private Set<SubscriberAccess> subscriberAccess = new HashSet<SubscriberAccess>(0);
    private DocumentTypes documentType;
}
