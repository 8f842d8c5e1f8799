/*
 * Gives static accessors for string resources. Each method reads the R.string entry of the same
 * name through the context returned by Autour.getAndroidApplication(), so callers need no Context
 * of their own. Nothing is cached: every call does a fresh lookup, so the text follows whatever
 * configuration, locale included, the resources have at that moment. The methods are independent
 * and can be called in any order. Each one needs Autour.getAndroidApplication() to return a usable
 * context when it is called; a null there would throw on the getString call.
 */
package com.brisalio.autour.pc_gourmet;

import com.brisalio.autour.Autour;

/**
 * The class holds only static methods and no state, so there is nothing to construct or share. A
 * new entry should copy the same lookup pattern with an R.string name that matches its method
 * name.
 */
public class S {



/**
 * R.string.CANCEL is a generated constant, so a resource missing from every set fails at compile
 * time. A string missing only from one locale's resources falls back at run time to the default
 * set.
 */
public static String CANCEL(){

return Autour.getAndroidApplication().getString(R.string.CANCEL);
}

public static String CHOOSE_LANGUAGE(){

return Autour.getAndroidApplication().getString(R.string.CHOOSE_LANGUAGE);
}

public static String DIALOG_ADMIN_TITLE(){

return Autour.getAndroidApplication().getString(R.string.DIALOG_ADMIN_TITLE);
}

public static String DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY(){

return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_MANDATORY);
}

public static String DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL(){

return Autour.getAndroidApplication().getString(R.string.DIALOG_TITLE_LANGUAGE_CHANGE_OPTIONAL);
}

public static String DOWNLOADING_DOTS(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOADING_DOTS);
}

/**
 * The DOWNLOAD_FAILED family below differs only in the resource id it reads. Deciding which
 * failure text to show is left to the caller.
 */
public static String DOWNLOAD_FAILED(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED);
}

public static String DOWNLOAD_FAILED_FATAL(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_FATAL);
}

public static String DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_INVALID_APPLICATION_LANGUAGE);
}

public static String DOWNLOAD_FAILED_MANDATORY(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_MANDATORY);
}

public static String DOWNLOAD_FAILED_NO_CONTENT(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_CONTENT);
}

public static String DOWNLOAD_FAILED_NO_LANGUAGE(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_NO_LANGUAGE);
}

public static String DOWNLOAD_FAILED_VERSION_DEPRECATED(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_FAILED_VERSION_DEPRECATED);
}

public static String DOWNLOAD_IS_NEEDED(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_NEEDED);
}

public static String DOWNLOAD_IS_OPTIONAL(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_IS_OPTIONAL);
}

public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_MANDATORY);
}

public static String DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_NOT_ENOUGH_DISK_SPACE_OPTIONAL);
}

/**
 * Text is returned as stored; getString is called here without format arguments, so any
 * placeholders in the resource stay unfilled for the caller to format.
 */
public static String DOWNLOAD_REMAINING(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_REMAINING);
}

public static String DOWNLOAD_RETRY(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY);
}

public static String DOWNLOAD_RETRY_TITLE(){

return Autour.getAndroidApplication().getString(R.string.DOWNLOAD_RETRY_TITLE);
}

public static String ERROR_HOME_LINK_NOT_SET(){

return Autour.getAndroidApplication().getString(R.string.ERROR_HOME_LINK_NOT_SET);
}

public static String ERR_ASSET_DOWNLOAD_FAILED(){

return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_DOWNLOAD_FAILED);
}

public static String ERR_ASSET_WITH_ID_DOESNT_EXIST(){

return Autour.getAndroidApplication().getString(R.string.ERR_ASSET_WITH_ID_DOESNT_EXIST);
}

public static String ERR_INVALID_URL(){

return Autour.getAndroidApplication().getString(R.string.ERR_INVALID_URL);
}

public static String ERR_MAP_IMAGE_IS_NULL(){

return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IMAGE_IS_NULL);
}

public static String ERR_MAP_IS_NULL(){

return Autour.getAndroidApplication().getString(R.string.ERR_MAP_IS_NULL);
}

public static String HEAD(){

return Autour.getAndroidApplication().getString(R.string.HEAD);
}

public static String IAP_BUTTON_DOWNLOAD(){

return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_DOWNLOAD);
}

public static String IAP_BUTTON_RESTORE(){

return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_RESTORE);
}

public static String IAP_BUTTON_UNAVAILABLE(){

return Autour.getAndroidApplication().getString(R.string.IAP_BUTTON_UNAVAILABLE);
}

public static String IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE(){

return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_NOT_ENOUGH_DISK_SPACE);
}

public static String IAP_DOWNLOAD_RETRY(){

return Autour.getAndroidApplication().getString(R.string.IAP_DOWNLOAD_RETRY);
}

public static String IAP_PRICE_FREE(){

return Autour.getAndroidApplication().getString(R.string.IAP_PRICE_FREE);
}

public static String IAP_UNAVAILABLE(){

return Autour.getAndroidApplication().getString(R.string.IAP_UNAVAILABLE);
}

/**
 * KILOBYTES and MEGABYTES return unit labels only; no size is computed or converted here.
 */
public static String KILOBYTES(){

return Autour.getAndroidApplication().getString(R.string.KILOBYTES);
}

public static String LABEL_IMAGE_SOURCE_CAMERA(){

return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_CAMERA);
}

public static String LABEL_IMAGE_SOURCE_LIBRARY(){

return Autour.getAndroidApplication().getString(R.string.LABEL_IMAGE_SOURCE_LIBRARY);
}

/**
 * Each language label is read in the current configuration, so after a locale change the same call
 * can return different text.
 */
public static String LABEL_LANGUAGE_DE(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_DE);
}

public static String LABEL_LANGUAGE_EN(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_EN);
}

public static String LABEL_LANGUAGE_ES(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ES);
}

public static String LABEL_LANGUAGE_FR(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_FR);
}

public static String LABEL_LANGUAGE_IT(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_IT);
}

public static String LABEL_LANGUAGE_JA(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_JA);
}

public static String LABEL_LANGUAGE_KO(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_KO);
}

public static String LABEL_LANGUAGE_PT(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_PT);
}

public static String LABEL_LANGUAGE_RU(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_RU);
}

public static String LABEL_LANGUAGE_ZH(){

return Autour.getAndroidApplication().getString(R.string.LABEL_LANGUAGE_ZH);
}

public static String LABEL_SELECT_IMAGE_SOURCE(){

return Autour.getAndroidApplication().getString(R.string.LABEL_SELECT_IMAGE_SOURCE);
}

public static String MEGABYTES(){

return Autour.getAndroidApplication().getString(R.string.MEGABYTES);
}

public static String NO(){

return Autour.getAndroidApplication().getString(R.string.NO);
}

public static String OK(){

return Autour.getAndroidApplication().getString(R.string.OK);
}

public static String PLEASE_WAIT(){

return Autour.getAndroidApplication().getString(R.string.PLEASE_WAIT);
}

/**
 * PRODUCTION and STAGING are display strings only; nothing in this class selects or switches an
 * environment.
 */
public static String PRODUCTION(){

return Autour.getAndroidApplication().getString(R.string.PRODUCTION);
}

public static String STAGING(){

return Autour.getAndroidApplication().getString(R.string.STAGING);
}

public static String TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART(){

return Autour.getAndroidApplication().getString(R.string.TEXT_CHANGE_LANGUAGE_REQUIRES_RESTART);
}

/**
 * YES, NO, OK and CANCEL serve as shared captions. Fetching them on each call keeps them in step
 * with a locale change made while the app runs.
 */
public static String YES(){

return Autour.getAndroidApplication().getString(R.string.YES);
}

}
