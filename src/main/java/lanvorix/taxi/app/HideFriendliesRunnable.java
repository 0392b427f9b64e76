/*
 * Hides the friendly car markers on the UI thread unless MainActivity.getActivity() returns null.
 */
package lanvorix.taxi.app;

class HideFriendliesRunnable implements Runnable {
	final HideFriendliesTask outer;

	 HideFriendliesRunnable(HideFriendliesTask o){ 
		 outer = o;
	 }
	public void run(){
		 if(MainActivity.getActivity()!=null){
			 MainActivity.getActivity().hideFriendlyCars();
		 }
      }
   }
