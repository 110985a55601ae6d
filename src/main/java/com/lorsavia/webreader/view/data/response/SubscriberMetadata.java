package com.lorsavia.webreader.view.data.response;

/**
 * Reply to a subscriber login: the subscriber id on success, and whether the subscriber was known
 * when it failed.
 */
public class SubscriberMetadata extends WSBase {

    private String subscriberId;
    private boolean foundExistingSubscriber;

    public String getSubscriberId() {
        return subscriberId;
    }

    public void setSubscriberId(String subscriberId) {
        this.subscriberId = subscriberId;
    }

    /**
     * Named without get or is, so a JavaBeans reader finds no readable property for this field;
     * only the setter follows the bean naming.
     */
    public boolean foundExistingSubscriber() {
        return foundExistingSubscriber;
    }

    public void setFoundExistingSubscriber(boolean foundExistingSubscriber) {
        this.foundExistingSubscriber = foundExistingSubscriber;
    }
}
