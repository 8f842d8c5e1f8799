package com.brisalio.db;

/**
 * An abstract generator for a file that may already exist. Maintains an internal value to be added to or deleted. When {@link #endWrite()}
 * is called, the value is saved to disk and onOpen is called.
 *
 * @param <T> The type of value that should be iterated and added to the internal value.
 * @param <S> The type of value to be written and read from file.
 */
public abstract class CacheFileGenerator<T, S> extends CacheGenerator<T> {
    //region private properties
    private CacheFile<S> cache;
    //endregion

    //region protected properties
    protected S value;
    //endregion

    //region abstract methods

    /**
     * Method that is called when this generator opens an existing cache file.
     */
    protected abstract void onOpen(S value);
    //endregion

    //region constructor

    /**
     * @param cache The {@link CacheFile} where the value should be saved.
     */
    public CacheFileGenerator(CacheFile<S> cache) {
        this.cache = cache;
    }


    //endregion

    //region public methods

    @Override
    public boolean open() {
        // null means the file is missing or unreadable. The value then starts from emptyValue, and
        // returning false makes generate feed items to addItem before endWrite.
        this.value = cache.read();
        if (this.value == null) {
            this.value = cache.emptyValue();
            return false;
        } else {
            onOpen(value);
            return true;
        }

    }

    @Override
    public void endWrite() {
        // The value is saved first and then passed to onOpen. write only logs failures, so onOpen
        // still runs with the in-memory value if saving failed.
        cache.write(value);
        onOpen(value);
    }
    //endregion
}
