/*
 * Plain mutable record for one chat message: text, sender details, bubble placement, seen flag and
 * timestamp, read through getters or the public fields directly. The two enums give the message
 * kind and a sender or receiver bubble placement of first, middle or last. The bubbleType field
 * keeps a separate string form alongside the enum.
 */
package uno.intersoft.maslinapartner.models;

import android.graphics.Bitmap;

import uno.intersoft.maslinapartner.utils.MDateTime;

public class ChatMessage {

    public boolean fromOrder;
    public MessageTypeEnum messageType;
    public BubbleTypeEnum bubbleTypeEnum;
    public int textColor;
    public String message;
    public Bitmap avatar;
    public String who;
    /**
     * WhoID, ChatID and BroadcastID start as "0" and Token as null, so an object built with the
     * no-argument constructor still returns those values from its getters.
     */
    public String WhoID = "0";
    public String ChatID = "0";
    public String Token = null;
    public String bubbleType;
    public String BasketID;
    public int Seen;
    /**
     * Neither constructor sets dateTime or isHeader; they stay null and false until assigned
     * directly.
     */
    public MDateTime dateTime;
    public String BroadcastID = "0";
    public boolean isHeader;

    public enum BubbleTypeEnum {
        SenderFirst,
        SenderMiddle,
        SenderLast,
        ReceiverFirst,
        ReceiverMiddle,
        ReceiverLast
    }

    public enum MessageTypeEnum {
        Ja,
        Recepcija,
        Broadcast
    }

    /**
     * Leaves every field at its default so callers can fill the public fields one by one.
     */
    public ChatMessage() {
    }

    /**
     * Assigns every field except dateTime and isHeader, and overwrites the "0" defaults above even
     * when the caller passes null.
     */
    public ChatMessage(boolean fromOrder,
                       MessageTypeEnum messageType,
                       BubbleTypeEnum bubbleTypeEnum,
                       int textColor,
                       String message,
                       Bitmap avatar,
                       String who,
                       String WhoID,
                       String ChatID,
                       String bubbleType,
                       String Token,
                       String BasketID,
                       int Seen,
                       String broadcastID) {
        this.fromOrder = fromOrder;
        this.messageType = messageType;
        this.bubbleTypeEnum = bubbleTypeEnum;
        this.textColor = textColor;
        this.message = message;
        this.avatar = avatar;
        this.who = who;
        this.WhoID = WhoID;
        this.ChatID = ChatID;
        this.bubbleType = bubbleType;
        this.Token = Token;
        this.BasketID = BasketID;
        this.Seen = Seen;
        this.BroadcastID = broadcastID;
    }

    public boolean getFromOrder() {
        return fromOrder;
    }

    public MessageTypeEnum getMessageType() {
        return messageType;
    }

    public BubbleTypeEnum getBubbleTypeEnum() {
        return bubbleTypeEnum;
    }

    public int getTextColor() {
        return textColor;
    }

    public String getMessage() {
        return message;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public String getWho() {
        return who;
    }

    public String getWhoID() {
        return WhoID;
    }

    public String getChatID() {
        return ChatID;
    }

    public String getBubbleType() {
        return bubbleType;
    }

    public String getToken() {
        return Token;
    }

    public String getBasketID() { return BasketID; }

    public int getSeen() { return Seen; }

    public MDateTime getDateTime() { return dateTime; }

    public String getBroadcastID() { return BroadcastID; }
}
