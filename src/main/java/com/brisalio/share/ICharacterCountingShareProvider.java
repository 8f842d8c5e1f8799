package com.brisalio.share;

/**
 * A provider whose posts have a character limit. The editor shows the count against the limit.
 */
public interface ICharacterCountingShareProvider extends IShareProvider {
    /**
     * The most characters a post may count.
     */
    public int getCharacterLimit();

    /**
     * The characters the post counts: its text, and the room an attached image takes.
     */
    public int getCharacterCount(String text, boolean withImage);
}
