/*
 * Converts URL strings into java.net.URL, turning MalformedURLException into an unchecked
 * IllegalArgumentException. format builds an Android Uri from a format string whose arguments are
 * each URI-encoded, with null arguments becoming "".
 */
package com.brisalio.util;

import android.net.Uri;

import com.google.common.base.Function;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.annotation.Nullable;

public abstract class URLUtils {
    public static URL create(String urlString) {
        try {
            return new URL(urlString);

        } catch(MalformedURLException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    public static Uri format(String format, Object ... args) {
        return Uri.parse(
                String.format(format,
                        Lists.transform(Arrays.asList(args),
                                new Function<Object, Object>() {
                                    @Override @Nullable
                                    public Object apply(@Nullable Object obj) { return Uri.encode(obj == null ? "" : obj.toString()); }
                                }).toArray(new Object[args.length])));
    }
}
