/*
 * A timer callback that passes the hiding of friendly markers to the activity's UI thread.
 */
package lanvorix.taxi.app;

import java.util.TimerTask;

class HideFriendliesTask extends TimerTask {
	final ShowFriendliesRunnable outer;
   HideFriendliesTask(ShowFriendliesRunnable o){ 
	   outer = o;
   }
   public void run(){
		MainActivity.getActivity().runOnUiThread(new HideFriendliesRunnable(this));
   }
}
