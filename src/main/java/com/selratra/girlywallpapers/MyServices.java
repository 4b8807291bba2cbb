package com.selratra.girlywallpapers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Network helpers shared by the screens and the grid adapters.
 */
public class MyServices {

    /**
     * Returns 0 when there is no active, connected network and 1 otherwise.
     */
    public int isInternetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if(activeNetwork != null && activeNetwork.isConnected()) {
            return 1;
        }
        return 0;
    }

    /**
     * Posts the id to the likes counter, as ImageViewerPort's likesStringRequest does; the response
     * and any error are ignored. The post gets a queue of its own, stopped once the post is done.
     */
    public void updateOnlineLike(final String id, Context context) {
        StringRequest likeRequest = new StringRequest(Request.Method.POST, HttpLinks.updateLikesURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id);
                return params;
            }
        };
        final RequestQueue requestQueue = Volley.newRequestQueue(context);
        requestQueue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                requestQueue.stop();
            }
        });
        requestQueue.add(likeRequest);
    }
}
