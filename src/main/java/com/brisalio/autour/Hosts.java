package com.brisalio.autour;

/**
 * Addresses of the content server (built on the configured server address) and of the app's own
 * local web server.
 */
public class Hosts
{
	/** The local web server's port; the system property autour.local_port moves it. */
	private static final int HTTP_LOCAL_PORT = Integer.getInteger("autour.local_port", 8462);

	private static String api()
	{
		return Autour.getConfig().getServerAddress() + "/api/";
	}

	public static String address_for_application_version(String site_identifier)
	{
		return api() + "site/" + site_identifier;
	}

	public static String address_for_device_id()
	{
		return api() + "device";
	}

	public static String address_for_head_snapshot(long site_uid)
	{
		return api() + "site/" + site_uid + "/head";
	}

	public static String address_for_snapshot(long snapshot_uid)
	{
		return api() + "snapshot/" + snapshot_uid;
	}

	public static String address_for_version(long uid, long version_id)
	{
		return api() + "object/" + uid + "/" + version_id;
	}

	public static String address_for_batch_versions()
	{
		return api() + "objects";
	}

	public static String address_for_blob(long uid, long version_id)
	{
		return api() + "blob/" + uid + "/" + version_id;
	}

	public static int http_local_port()
	{
		return HTTP_LOCAL_PORT;
	}

	public static String http_root_path()
	{
		// the preview folder of the local server's routes: a page or file name follows it
		return "http://localhost:" + HTTP_LOCAL_PORT + "/a/lookup/id/change/lookup/id/preview/";
	}
}
