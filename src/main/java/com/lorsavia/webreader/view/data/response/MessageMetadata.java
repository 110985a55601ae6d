package com.lorsavia.webreader.view.data.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply listing the messages to show; the list starts empty so a reply without messages shows none.
 */
public class MessageMetadata extends WSBase {

    private List<MessageData> messages = new ArrayList<MessageData>();

    public List<MessageData> getMessages() {
        return messages;
    }

    /**
     * Passing null replaces the empty default, so the list can still be null after this call.
     */
    public void setMessages(List<MessageData> messages) {
        this.messages = messages;
    }
}
