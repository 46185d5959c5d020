/*
 * Keeps an ads flag in the private "showAds" preferences file and mirrors it in
 * AppConfig.soundEnabled, using the c_2 object built with this class as its c_2.c_3 callback. The
 * constructor copies the stored flag into soundEnabled. The c callback clears soundEnabled when
 * billing.w is true for "classnotebookssubscription". handleActivityResult, which the activity
 * must forward its results to, passes each result to billing.t, runs the same check, and also
 * saves the cleared flag.
 */
package app.ads;

import zaltazo.photoClassNotebook.R;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import config.AppConfig;
import d.b.a.a.a.c_2;
import d.b.a.a.a.h;

public class AdsManager implements c_2.c_3 {

    Activity activity;
    c_2 billing;

    public AdsManager(Activity activity){
        this.activity=activity;
        this.billing=new c_2(activity,"YOUR_LICENSE_KEY",this );
        AppConfig.soundEnabled= AdsManager.loadShowAds(activity.getApplicationContext());
    }
    @Override
    public void a() {

    }

    /**
     * Defaults to true when nothing has been saved, so a fresh install starts with the flag on.
     */
    public static boolean loadShowAds(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("showAds",Context.MODE_PRIVATE);
        boolean showAds=sharedPref.getBoolean("showAds",true);
        return showAds;
    }

    /**
     * The static field changes at once, but apply writes to disk in the background.
     */
    public static void saveShowAds(Context context,boolean showAds) {
        AppConfig.soundEnabled=showAds;
        SharedPreferences settings = context.getSharedPreferences("showAds",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=settings.edit();
        editor.putBoolean("showAds",showAds);
        editor.apply();
    }

    @Override
    public void b(int i, Throwable throwable) {

    }

    @Override
    public void c() {
        billing.y();
        String transactionDetails;
        // an active subscription hides the ads
        if (billing.w("classnotebookssubscription")) {
            transactionDetails="NO ADS!";
            // Only the in-memory field is cleared here; nothing is saved, so a later constructor
            // reloads the stored value.
            AppConfig.soundEnabled = false;
        } else {
            transactionDetails="ADS!";
        }
        Log.e("transactionDetails", transactionDetails);
    }

    @Override
    public void d(String s, h h) {

    }

    public void purchaseSubscription(){
        billing.G(activity, "classnotebookssubscription");
    }

    public void disposeBilling(){
        if (billing != null) {
            billing.C();
        }
    }

    public boolean handleActivityResult(int i, int resultCode, Intent intent){
        Log.e("resultcode",String.valueOf(resultCode));
        // billing.t sees every result, including non-OK ones, and its return value is passed back
        // unchanged.
        boolean handled = billing.t(i, resultCode, intent);
        // Needs both RESULT_OK and a true billing.w; then the user is told, and false is saved so
        // loadShowAds returns false from then on.
        if(resultCode==Activity.RESULT_OK && billing.w("classnotebookssubscription")){
            AppConfig.soundEnabled=false;
            Toast.makeText(activity.getApplicationContext(), R.string.you_may_have_hide_ads,Toast.LENGTH_LONG).show();
            AdsManager.saveShowAds(activity.getApplicationContext(),AppConfig.soundEnabled);
        }
        return handled;
    }




}
