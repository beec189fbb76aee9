package com.evsanex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.evsanex.api.RequestBuilder;
import com.evsanex.api.model.CategoryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Requests through RequestService as the app sends them, answered by the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RequestPipelineTest {

    private final Host host = new Host();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void offlineOnlyRequestIsAnsweredFromTheCacheWhenTheServerIsDown() {
        Intent online = RequestBuilder.getCategoryIntent(context, "11", 1, false, null);
        CategoryInfo fresh = (CategoryInfo) send(online).getParcelable("responseObject");
        Host.stopServer();
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, NetworkInfo.State.DISCONNECTED));
            }
            Bundle answer = send(RequestBuilder.getCategoryIntent(context, "11", 1, false, null));
            assertEquals(fresh.getId(), ((CategoryInfo) answer.getParcelable("responseObject")).getId());
        } finally {
            Host.startServer();
        }
    }

    /** Sends the request as the app does and returns what its ResultReceiver got on success. */
    private Bundle send(Intent intent) {
        Bundle[] result = new Bundle[1];
        int[] code = new int[1];
        intent.putExtra("resultReceiver", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                code[0] = resultCode;
                result[0] = resultData;
            }
        });
        context.startService(intent);
        host.waitFor(() -> result[0] != null);
        assertEquals(result[0].getString("errorMessage"), 1, code[0]);
        return result[0];
    }
}
