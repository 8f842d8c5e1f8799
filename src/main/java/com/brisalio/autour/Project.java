package com.brisalio.autour;

import com.brisalio.autour.pc_gourmet.R;

/**
 * The project's settings, read by name through AutourConfig.
 */
public class Project
{
	public static final int FORCE_LANGUAGE_SELECTION = 0;
	public static final int[] SPLASH_RESOURCES = { R.drawable.splash };
	public static final int[] SPLASH_DURATIONS_MS = { 2000 };
	/**
	 * The content server: on this machine, where its stand-in (stubs.ContentServer) listens; the
	 * system property autour.content_port moves it.
	 */
	public static final String SERVER_ADDRESS = "http://localhost:" + Integer.getInteger("autour.content_port", 8461);
	public static final String SITE_IDENTIFIER = "pc_gourmet";
	public static final String[] SUPPORTED_LANGUAGES = { "en", "fr" };
	public static final int ENABLE_FLURRY = 1;
	public static final String FLURRY_API_KEY = "pc_gourmet";
	/** The store's public key for purchase signatures; none is given here. */
	public static final String GOOGLE_PLAY_IAP_PUBLIC_KEY = "";
}
