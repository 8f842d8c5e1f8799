/*
 * An IShareOperation that does no work: starting it reports the status given to its constructor
 * straight away, and it ignores cancel requests and activity results.
 */
package com.brisalio.share;

import android.content.Intent;

public class ShareOperationStatus implements IShareOperation {

	private Type type;
	private Status status;
	
	public ShareOperationStatus(Type type, Status status) {
		this.type = type;
		this.status = status;
	}

	@Override
	public void startWithDelegate(Delegate delegate) {
		// This completes inside the start call itself, so when started through ShareCentre the
		// running-operation slot is set and cleared again before startWithDelegate returns.
		delegate.onShareOperationComplete(this, this.status);
	}

	@Override
	public Type getType() {
		return type;
	}

	@Override
	public String getResultDescription() {
		return null;
	}

	@Override
	public void requestCancel() {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
