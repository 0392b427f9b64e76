/* Stand-in for the SIP client's receiver (outside code, not to be had here): only the member the app uses. */
package org.obvelia.sipua.ui;

import android.content.Context;

public class SipReceiver {
	public static Context mContext;
}
