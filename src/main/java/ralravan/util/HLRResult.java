/*
 * Public holder for a code rc, text msg and msin.
 */
package ralravan.util;

public class HLRResult {
	public int rc = 0;
	public String msg = "";
	public String msin = "";

	public HLRResult(int r, String m) {
		rc = r;
		msg = m;
	}
}
