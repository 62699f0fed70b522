/*
 * Holds a template's heading, text, quick-reply flag and audio bytes. The class has no setters and
 * no constructor arguments, so these keep their defaults of null and false.
 */
package com.solletia.model;

/**
 * A message template of other flavours.
 */
public class Template {

    private String heading;
    private String contentText;
    private boolean quickReply;
    private byte[] audioInBytes;

    public String getHeading() {
        return heading;
    }

    public String getContentText() {
        return contentText;
    }

    public boolean isQuickReply() {
        return quickReply;
    }

    public byte[] getAudioInBytes() {
        return audioInBytes;
    }
}
