package com.lorsavia.webreader.view.data.response;

/**
 * Reply to an in-app purchase request; read like a subscriber reply.
 */
public class PurchaseMetadata extends SubscriberMetadata {
}
