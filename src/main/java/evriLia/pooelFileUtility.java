/*
 * Reads an asset, or any stream, whole into a UTF-8 string. loadAssetTextAsString opens the asset
 * through the stored Context and hands the stream to convertStreamToString.
 */
package evriLia;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class pooelFileUtility {

	Context m_context;

	public pooelFileUtility(Context context) {
		m_context = context;
	}

	/**
	 * Returns the text of an asset file, or null when it is missing.
	 */
	public String loadAssetTextAsString(String name) {
		try {
			return convertStreamToString(m_context.getAssets().open(name));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Closes the stream even when a read fails. Decoding runs only after every byte is read, so a
	 * character split across two 4096-byte reads stays whole.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		try {
			while ((count = is.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			is.close();
		}
		return out.toString("UTF-8");
	}

}
