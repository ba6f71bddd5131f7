/*
 * Sends a Volley request and turns the answer body into a JSONObject. The params map, when not
 * null, becomes the form body through getParams. parseNetworkResponse runs first and either yields
 * the object or a ParseError; only on success does deliverResponse hand the object to the
 * listener, while errors go to the error listener given to the parent.
 */
package vn.lanlevia.network;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

/**
 * A request whose answer is a JSON object; the params, when given, are sent as a form body.
 */
public class CustomRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> mListener;
    private final Map<String, String> mParams;

    public CustomRequest(int method, String url, Map<String, String> params,
                         Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the answer's Content-Type header, and UTF-8 is used when it
            // names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Throwable e) {
            // Any failure, such as a body that is not a JSON object, becomes a ParseError for the
            // error listener.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // The listener may be null when nobody waits for the answer.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
