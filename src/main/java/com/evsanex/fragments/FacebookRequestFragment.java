/*
 * Headless retained fragment that sends one asynchronous Graph "me" request when created and keeps
 * the id, name, email and picture URL. The result goes to a Callback if one is set when the
 * response arrives. Otherwise setCallback hands it over later, and the delivered flag keeps it
 * from being handed over twice.
 */
package com.evsanex.fragments;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRequestFragment extends Fragment {

    /**
     * True from creation until the response arrives; cleared even when parsing fails.
     */
    private boolean isProcessing = true;

    private String name;
    private String email;
    private String facebookId;
    private String picture;
    private boolean delivered;

    private Callback callback;

    public interface Callback {
        public void onCompleted(String facebookId, String email, String name, String picture);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        GraphRequest meRequest = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                isProcessing = false;

                // Fields are read in order, and a missing one stops parsing: if "email" is absent,
                // name is set but email, id and picture stay null.
                try {
                    name = graphResponse.getJSONObject().getString("name");
                    email = graphResponse.getJSONObject().getString("email");
                    facebookId = graphResponse.getJSONObject().getString("id");
                    picture = graphResponse.getJSONObject().getJSONObject("picture").getJSONObject("data").getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // With no callback attached, the values stay in the fields for setCallback to
                // deliver.
                if (callback != null) {
                    delivered = true;
                    callback.onCompleted(facebookId, email, name, picture);
                }
            }
        });
        Bundle params = new Bundle();
        // Restricts the response to these fields; the picture URL comes from the nested
        // picture.data.url.
        params.putString("fields", "id,name,email,picture");
        meRequest.setParameters(params);
        meRequest.executeAsync();
    }

    public boolean isProcessing() {
        return isProcessing;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        // Replays only when an id was parsed and nothing was delivered yet.
        if (this.callback != null && !TextUtils.isEmpty(facebookId) && !delivered) {
            delivered = true;
            this.callback.onCompleted(facebookId, email, name, picture);
        }
    }
}
