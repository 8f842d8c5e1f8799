/*
 * Builds a full-text search index of stops in a file whose name carries the active snapshot and
 * language. ensureStopFts0 streams every stored Stop through CacheGenerator into an FtsGenerator
 * subclass that keeps the FullTextSearch handed to onOpen, and returns that handle.
 */
package com.brisalio.autour.db;

import android.content.Context;

import com.brisalio.autour.FullTextSearch;
import com.brisalio.db.CacheGenerator;
import com.brisalio.db.FtsGenerator;
import com.brisalio.db.VersionedCachePath;
import com.brisalio.util.Util;

import java.io.File;
import java.util.Iterator;

import org.codehaus.jackson.type.TypeReference;

public class SearchDb {
    public static abstract class InlineFtsGenerator<T> extends FtsGenerator<T> {
        public InlineFtsGenerator(File path) {
            super(path);
        }

        /**
         * Null until onOpen has run, so getFts returns null if the generator was never opened.
         */
        private FullTextSearch fts;

        @Override protected void onOpen(FullTextSearch fts) {
            this.fts = fts;
        }

        public FullTextSearch getFts() {
            return fts;
        }
    }

    public static File versionedPath(Context context, String prefix, String key, String suffix) {
        VersionedCachePath path = new VersionedCachePath(context, prefix, suffix);
        // Example: snapshot 5, language "en" and key "0" give the name "5-en-0", framed by the
        // prefix and suffix; a new snapshot or language therefore yields a different file.
        return path.deleteOldFiles(Datastore.get_active_snapshot() + "-" + Datastore.get_language() + "-" + key);
    }

    public static FullTextSearch ensureStopFts0(Context context) {
        InlineFtsGenerator<Stop> generator = new InlineFtsGenerator<Stop>(versionedPath(context, "stop-", "0", ".fts")) {
            @Override public void addItem(Stop stop) {
                // Keywords are indexed even when the stop has no entry for the current language;
                // the localized title, section texts and image texts follow only when one exists,
                // all tagged with the stop's uid.
                this.addText(stop.keywords, stop.uid);

                Stop.StopByLanguage i18n = Util.byLanguage(stop.i18n);
                if (i18n == null) {
                    return ;
                }

                this.addHtml(i18n.title, stop.uid);

                for (Stop.StopSectionByLanguage section : i18n.sections) {
                    this.addHtml(section.title, stop.uid);
                    this.addHtml(section.subtitle, stop.uid);

                    for (Stop.StopSectionByLanguage_Images image : section.images) {
                        this.addHtml(image.title, stop.uid);
                        this.addHtml(image.subtitle, stop.uid);
                    }
                }
            }
        };

        Iterator<Stop> stops = Datastore.iterate(new TypeReference<Stop>() { }).iterator();
        CacheGenerator.generate(stops, generator);

        return generator.getFts();
    }
}
