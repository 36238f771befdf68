/*
 * Shows a list of live kirtan streams and starts playback of the one the user picks. On view
 * creation it builds a Retrofit proxy whose every request carries a token header, then asks the
 * server for links asynchronously. The success callback keeps only ExoPlayer entries and binds
 * them to the list. A tap, or a closed ad via onAdClosed, reads the shared links and _position to
 * hand the stream to AudioPlayerService and open the player screen. mActivity is set on attach and
 * cleared on detach and destroy, so the callbacks check it for null.
 */
package com.telretix.sikhworld.audio.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.zip.GZIPInputStream;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.GET;

public class LiveKirtanFragment extends Fragment implements IAdMobInterstial {
    /**
     * Filled by the server callback; item taps and onAdClosed both index into it with _position.
     */
    private List<ClassLiveKirtan> links = null;
    private ListView listView;
    private int _position;
    private View view;
    private Activity mActivity;
    private IRetroInterface serviceProxy = null;
    public static final int progress_bar_type = 0;
    private RestAdapter restAdapter = null;
    private List<ClassListItem> listViewLinks = null;
    private ProgressDialog pDialog;

    public LiveKirtanFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.activity_live_kirtan, container, false);
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {
                // Runs for each request, so the token is fetched at request time through mActivity
                // rather than once when the proxy is built.
                request.addHeader("SWTKN", AmritVarsha.getInstance().getToken(mActivity));
            }
        };

        // The endpoint comes from decoding a stored constant, and any plain-http scheme in it is
        // upgraded to https before Retrofit uses it.
        serviceProxy = new RestAdapter.Builder().setRequestInterceptor(requestInterceptor).setEndpoint(Decompress(URLs.SERVER).replace("http://", "https://")).build()
                .create(IRetroInterface.class);
        listView = view.findViewById(R.id.listView);

        // With no connection the method shows a toast and returns no view, so neither the click
        // listener nor the link fetch is set up.
        if (!Connectivity.isConnected(mActivity)) {
            Toast.makeText(mActivity, "Not Connected to Internet", Toast.LENGTH_SHORT).show();
            return null;
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                _position = position;
                if (links == null) return;
                // Bounds check on the tapped row: with 3 links, position 2 passes because 3 >= 3,
                // while position 3 would be skipped.
                if (links.size() >= _position + 1) {
                    ClassLiveKirtan link = links.get(_position);
                    startKirtan(link, "Live Kirtan");
                }
            }
        });

        getListData();
        return view;
    }


    private void getListData() {
        // Asynchronous; the result arrives later in callbackList, possibly after the fragment has
        // detached.
        serviceProxy.GetKirtanLinks(callbackList);
    }
    Callback callbackList =    new Callback() {
        @Override
        public void success(Object o, Response response) {

            links = (List<ClassLiveKirtan>) o;
            // A screen left before the answer has no context to build the rows with.
            if (links == null || mActivity == null) return;
            // Keep only the links that are played with ExoPlayer
            for (int i = links.size() - 1; i >= 0; i--) {
                if (links.get(i).getUseExoPlayer() == false) {
                    links.remove(i);
                }
            }
            ArrayAdapter<ClassLiveKirtan> adapter = new ArrayAdapter<ClassLiveKirtan>(mActivity, R.layout.listitem_home, R.id.text1, links) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = view.findViewById(R.id.text1);

                    // The row text comes from getTitle rather than the adapter's default toString
                    // of the item.
                    textView.setText(links.get(position).getTitle());
                    textView.setTextSize(18);
                    return view;
                }
            };

            listView.setAdapter(adapter);
        }

        @Override
        public void failure(RetrofitError error) {
            // Guards against a failure that arrives after onDetach or onDestroy has cleared the
            // activity.
            if (mActivity != null)
                Toast.makeText(mActivity, "Error", Toast.LENGTH_SHORT).show();
        }
    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A non-Activity context leaves mActivity null, so getActivity is tried as a fallback.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        if (mActivity == null) {
            mActivity = getActivity();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    @Override
    public void onAdClosed() {
        // Replays the last tapped row, since _position still holds the index stored by the click
        // listener.
        if (links == null) return;
        if (links.size() >= _position + 1) {
            ClassLiveKirtan link = links.get(_position);
            startKirtan(link, "Live Kirtan");
        }
    }

    private void startKirtan(ClassLiveKirtan link, String title) {
        AudioTemplate at = new AudioTemplate();
        at.IsLiveKirtan = true;
        at.ParentTitle = "";
        at.Title = link.getTitle();
        at.url = link.getUrl();
        // Overwrites the empty value set above, so ParentTitle ends up as the title passed in.
        at.ParentTitle = title;
        Intent serviceIntent = new Intent(mActivity, AudioPlayerService.class);
        // The running service is stopped first so the new start delivers this stream's
        // AudioTemplate.
        mActivity.stopService(serviceIntent);
        serviceIntent.putExtra("audioobject", at);
        // A static flag, set before the service starts so the service can read it when it handles
        // the intent.
        AudioPlayerService.useExoPlayer = link.getUseExoPlayer();
        // From Android O on, the service is started as a foreground service, which then has to
        // call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.startForegroundService(serviceIntent);
        } else {
            mActivity.startService(serviceIntent);
        }
        startActivity(new Intent(mActivity, MediaPlayerActivity.class));
        mActivity.overridePendingTransition(R.anim.animation_slide_in_up, R.anim.animation_slide_out_up);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }

    // Base64-decodes and gunzips the given text; returns "" on failure
    public String Decompress(String compressedText) {
        // Null or empty input is returned unchanged instead of being decoded.
        if (compressedText == null || compressedText.length() == 0) {
            return compressedText;
        }
        try {
            final byte[] bytes = Base64.decode(compressedText, Base64.DEFAULT);
            GZIPInputStream gis = new GZIPInputStream(new
                    ByteArrayInputStream(bytes));
            BufferedReader bf = new BufferedReader(new
                    InputStreamReader(gis, "UTF-8"));
            String s;
            String outStr = "";
            // readLine drops line breaks, so multi-line content is joined with no separator
            // between lines.
            while ((s = bf.readLine()) != null) {
                outStr = outStr + s;
            }
            return outStr;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Retrofit 1 interface; each method returns void and delivers its parsed list to the callback,
     * which on Android runs on the main thread.
     */
    interface IRetroInterface {
        @GET("/GetLinks")
        void GetLinks(Callback<List<ClassLiveKirtan>> cb);

        @GET("/GetKirtanLinks")
        void GetKirtanLinks(Callback<List<ClassLiveKirtan>> cb);

    }

}
