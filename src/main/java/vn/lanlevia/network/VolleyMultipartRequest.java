/*
 * Builds a multipart/form-data POST that carries one file under one field name. getBodyContentType
 * and getBody both use the same boundary, so the header and the body agree on where the part
 * starts and ends. The answer is parsed as JSON by the parent class.
 */
package vn.lanlevia.network;

import com.android.volley.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * POSTs one file as multipart/form-data; the answer is a JSON object.
 */
public class VolleyMultipartRequest extends CustomRequest {

    /**
     * Set once when the request is made, so every call to getBodyContentType and getBody uses the
     * same boundary.
     */
    private final String mBoundary = "lanlevia-" + System.currentTimeMillis();
    private final String mMimeType;
    private final byte[] mData;
    private final String mParamName;
    private final String mFileName;

    public VolleyMultipartRequest(String url, Response.ErrorListener errorListener, Response.Listener<JSONObject> listener,
                                  String mimeType, byte[] data, String paramName, String fileName) {
        // No params are passed because getBody is overridden and writes the whole body itself.
        super(Method.POST, url, null, listener, errorListener);
        mMimeType = mimeType;
        mData = data;
        mParamName = paramName;
        mFileName = fileName;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + mBoundary;
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            // The part header: opening boundary, the field and file names, the file's MIME type,
            // then a blank line before the bytes.
            bos.write(("--" + mBoundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + mParamName + "\"; filename=\"" + mFileName + "\"\r\n"
                    + "Content-Type: " + mMimeType + "\r\n\r\n").getBytes("UTF-8"));
            bos.write(mData);
            // The closing boundary ends with "--", which marks the last part.
            bos.write(("\r\n--" + mBoundary + "--\r\n").getBytes("UTF-8"));
        } catch (IOException e) {
            // On an IOException the body keeps whatever was written before it.
            e.printStackTrace();
        }
        return bos.toByteArray();
    }
}
