/*
 * Looks up a stored file record by uid. When its local file is missing, it asks
 * WebConnectionManager to download the blob into that path and returns a mailbox that receives the
 * response. A local file that already exists goes to onFileDownloaded on the handler thread
 * without any request. Subclasses decide in onFileDownloaded what to do with the file.
 */
package com.brisalio.threading;

import android.os.Handler;
import android.util.Log;

import com.brisalio.autour.Hosts;
import com.brisalio.autour.db.Datastore;
import com.brisalio.autour.db.FileVersion;
import com.brisalio.network.WebConnection;
import com.brisalio.network.WebConnectionManager;
import com.brisalio.util.Platform;

import java.io.File;

public abstract class FileDownloadTask extends MailboxTask
{
	private long uid;
	
	public FileDownloadTask(Handler handler, long file_uid)
	{
		super(handler);
		
		uid = file_uid;
	}

	@Override
	protected Mailbox setupEvent(Notifier notifier)
	{
		final FileVersion fileVersion = Datastore.get_file(uid);
		if(fileVersion != null){
			final File file = Platform.getFile( fileVersion.get_path() );
			
			if( !file.exists() ){
				Mailbox<WebConnection.Response> mailbox = new Mailbox<WebConnection.Response>(notifier);
				
				// turn it into an address
				String fileUrl = Hosts.address_for_blob(fileVersion.uid, fileVersion.version_id);
				
				WebConnection.Request req = new WebConnection.Request(mailbox, fileUrl);
				req.setFilename( fileVersion.get_path() );
				
				Log.i("download", "fetching " + fileVersion.name + " -> " + fileVersion.get_path() );
				// If the request is not accepted, the method falls through to return null.
				if(WebConnectionManager.sendRequest(req)){
					return mailbox;
				}
			}
			else{
				handler.post(new Runnable(){
					public void run(){
						onFileDownloaded(file);
					}
				});
			}
		}
		
		// A null return makes MailboxTask.start report a null mail, which onMailReceived turns
		// into onFileDownloaded(null).
		return null;
	}

	@Override
	protected boolean onMailReceived(Object mail)
	{
		WebConnection.Response response = (WebConnection.Response)mail;
		if( response != null && response.getResult() == WebConnection.ConnectionStatus.SUCCESS ){
			Log.i("download", "fetched successfully!");
			onFileDownloaded(Datastore.getFile(uid));
		}
		else{
			onFileDownloaded(null);
		}
		
		// Returning true ends the task after this one response, whether or not it succeeded.
		return true;
	}
	
	/**
	 * fetch done, do something with the file
	 */
	protected abstract void onFileDownloaded(File file);
}
