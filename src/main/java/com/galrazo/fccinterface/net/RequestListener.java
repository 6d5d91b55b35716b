/*
 * Callback pair that receives either the response body string or an FcException.
 */
package com.galrazo.fccinterface.net;

import com.galrazo.fccinterface.FcException;

public interface RequestListener {
	
	public void onComplete(String result);
	
	public void onError(FcException e);
}
