package com.lorsavia.webreader.view.data.response;

/**
 * Reply to a search; only its status and message are used.
 */
public class SearchMetadata extends WSBase {
}
