/*
 * Hosts the signing flow. On creation it hides the action bar, starts an asynchronous thumbnail
 * lookup for the VIN, shows SignFragment for the document index and clears all web cookies. The
 * bridge callback call receives a JSON status. "Back" finishes the activity, and "SessionTimeout"
 * broadcasts a logoff and then finishes. Any other status is looked up in the SigningRoomStatuses
 * resource, and a matching entry replaces the screen with ConfirmFragment and shows the action bar
 * again.
 */
package com.pelnevex.ui.contract.econtract;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.pelnevex.DTApplication;
import com.pelnevex.ui.BaseActivity;
import com.pelnevex.ui.BaseFragment;
import com.pelnevex.util.DTUtil;
import com.pelnevex.util.xml.ResXmlParser;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContractSignActivity extends BaseActivity implements WebViewBridge.WVBFunction {

    /**
     * Portrait adds nothing, so both classes behave the same; only the class that gets launched
     * differs.
     */
    public static Class<? extends BaseActivity> getClazz() {
        return DTApplication.IS_SMALL_SCREEN ? Portrait.class : ContractSignActivity.class;
    }

    private String status;
    private String description;
    private String image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().hide();
        Intent intent = getIntent();

        String vin = intent.getStringExtra("bundle_param");
        description = intent.getStringExtra("message");
        // image is filled in only when the lookup completes. If a status arrives before then,
        // ConfirmFragment gets a null image and skips loading it.
        new VehicleThumbnailLoader(this) {
            @Override
            protected void onPostExecute(String result) {
                image = result;
            }
        }.executeOnExecutor(vin);

        String index = intent.getStringExtra("bundle_index");
        BaseFragment fragment = SignFragment.getInstance(index);
        getSupportFragmentManager().beginTransaction()
                                   .replace(android.R.id.content, fragment, fragment.getTagString())
                                   .commit();
        //clear cookies
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        CookieSyncManager.getInstance().sync();
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Delete all the cookies when the activity is destroyed
        CookieManager.getInstance().removeAllCookie();
    }

    @Override
    public void call(final Object data) {
        try {
            // A payload without a "status" field throws JSONException, which is caught below, so
            // nothing happens. status is kept in a field because the parser's onStart reads it.
            JSONObject jsonObj = new JSONObject(data.toString());
            status = jsonObj.getString("status");
            if ("Back".equalsIgnoreCase(status)) {
                finish();
            } else if ("SessionTimeout".equalsIgnoreCase(status)) {
                DTUtil.broadcastLogoff(this);
                finish();
            } else {
                new ResXmlParser<String>("SigningRoomStatuses") {
                    @Override
                    public List<String> parse() {
                        try {
                            parse(ContractSignActivity.this);
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onStart(String name) {
                        // Each start element whose "key" attribute equals the status,
                        // case-insensitively, shows the confirmation. Its "value" attribute
                        // becomes the message after each literal backslash-n pair is turned into a
                        // line break.
                        if (status.equalsIgnoreCase(getAttributeValue("key"))) {
                            String message = getAttributeValue("value").replaceAll("\\\\n", "\n");
                            BaseFragment fragment = ConfirmFragment.getInstance(message, description, image);
                            getSupportFragmentManager().beginTransaction()
                                                       .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                                       .replace(android.R.id.content, fragment, fragment.getTagString())
                                                       .commit();
                            getActionBar().show();
                        }
                    }
                }.parse();
            }
        } catch (JSONException e) {
        }
    }

    public static class Portrait extends ContractSignActivity {
    }
}
