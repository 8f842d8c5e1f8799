package com.brisalio.db;

import com.brisalio.autour.FullTextSearch;

import java.io.File;
import java.util.Collection;
import java.util.TreeMap;

public abstract class FtsGenerator<T> extends CacheGenerator<T> {

    //region private properties
    private File file;
    //endregion

    //region protected properties
    protected TreeMap<String, Collection<Long>> wordlist;
    //endregion

    //region constructor

    /**
     * @param file The {@link File} to which the data should be written/read.
     */
    public FtsGenerator(File file) {
        this.file = file;
    }
    //endregion

    //region abstract methods

    /**
     * Abstract method that is called when a full text search instance is opened or created. This might occur because <code>open</code> was called
     * (i.e., the file already existed) or because {@link #endWrite()} was called.
     */
    protected abstract void onOpen(FullTextSearch fts);
    //endregion

    //region public methods

    @Override
    public boolean open() {
        // Any exception while constructing FullTextSearch counts as having no usable index.
        // wordlist is created only on that path, and the add methods depend on it.
        try {
            FullTextSearch fts = new FullTextSearch(file);
            onOpen(fts);
            return true;
        } catch (Exception e) {
            wordlist = new TreeMap<String, Collection<Long>>();
            return false;
        }
    }

    @Override
    public void endWrite() {
        // The file is generated from wordlist before it is reopened. A failure on reopening is
        // only logged, and onOpen is then not called.
        FullTextSearch.generate(file, wordlist);
        try {
            FullTextSearch fts = new FullTextSearch(file);
            onOpen(fts);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region protected methods

    /**
     * Adds the provided id with the provided item ID.
     * @param id    The search string ID.
     * @param itemID  The object ID (e.g., item UID or ID)
     */
    protected void addId(String id, long itemID) {
        FullTextSearch.addId(wordlist, id, itemID);
    }


    /**
     * Adds the provided text to the FTS. Words are searched as specified by {@link FullTextSearch#addText(java.util.Map, String, long, int)}.
     */
    protected void addText(String text, long itemID) {
        // Passes an explicit 2 as the last argument, whereas addHtml uses the three-argument
        // overload.
        FullTextSearch.addText(wordlist, text, itemID, 2);
    }

    /**
     * Adds HTML text the FTS, stripping the HTML before searching.
     * @param html The text to be stripped and searched.
     * @param itemID The object ID.
     */
    protected void addHtml(String html, long itemID) {
        // Markup is stripped before the text is indexed under the same itemID.
        FullTextSearch.addText(wordlist, FullTextSearch.stripHTML(html), itemID);
    }
    //endregion
}
