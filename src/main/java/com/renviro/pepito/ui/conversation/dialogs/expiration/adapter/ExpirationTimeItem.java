/*
 * Pairs an expiration time option with a row type. The adapter shows rows of type
 * VIEW_TYPE_PADDING as empty spacers and rows of any other type as selectable times.
 */
package com.renviro.pepito.ui.conversation.dialogs.expiration.adapter;

import com.renviro.pepito.model.model.ExpirationMsgTime;

public class ExpirationTimeItem {

    private int type;
    private ExpirationMsgTime expirationMsgTime;

    /**
     * Leaves type at 0 and the time at null. Such an item is treated as a selectable time row
     * unless setType is called.
     */
    public ExpirationTimeItem() {
    }

    public ExpirationTimeItem(int type, ExpirationMsgTime expirationMsgTime) {
        this.type = type;
        this.expirationMsgTime = expirationMsgTime;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public ExpirationMsgTime getExpirationMsgTime() {
        return expirationMsgTime;
    }

    public void setExpirationMsgTime(ExpirationMsgTime expirationMsgTime) {
        this.expirationMsgTime = expirationMsgTime;
    }
}
