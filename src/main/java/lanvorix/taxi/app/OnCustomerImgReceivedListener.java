/*
 * Callback interface through which an implementer receives an image name string.
 */
package lanvorix.taxi.app;

public interface OnCustomerImgReceivedListener {
	void onCustomerImgReceived(String imgName);
}
