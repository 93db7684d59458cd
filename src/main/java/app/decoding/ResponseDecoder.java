/*
 * Turns the raw byte payload of a DmccResponse into either text in a caller-chosen charset or an
 * Android bitmap.
 */
package app.decoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solvilio.cmbsdk.DmccResponse;

import java.nio.charset.Charset;

public class ResponseDecoder {
    public static String decodeString(DmccResponse response, Charset textEncoding)
    {
        byte[] binaryData = response.getBinaryData();
        return new String(binaryData, textEncoding);
    }

    public static Bitmap decodeBitmap(DmccResponse response) {
        byte[] binaryData = response.getBinaryData();
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 uses two bytes per pixel with no alpha, which halves memory compared with
        // ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, options);
    }
}
