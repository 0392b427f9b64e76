/*
 * Pairs a decoded package with the count of bytes consumed to produce it; both start empty.
 */
package lanvorix.taxi.app.comms.packages;

public class PackageResult {
	int _bytesRead = 0;

	public int getBytesRead() {
		return _bytesRead;
	}

	public void setBytesRead(int v) {
		_bytesRead = v;
	}

	IPackage Package = null;

	public IPackage getPackage() {
		return Package;
	}

	public void setPackage(IPackage v) {
		Package = v;
	}
}
