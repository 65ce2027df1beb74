/*
 * Wraps an IabHelper so one object can set up in-app billing, buy or consume the single "premium"
 * SKU, and query the store's inventory, then records the result in default shared preferences.
 * Each public billing call returns at once when mIsDebug is set. Otherwise it runs startSetup
 * before its first operation, and after that mEnabledBuy lets later calls go straight to buy,
 * reset or refresh. The stored value is mKeyB XOR-ed byte by byte with the device's ANDROID_ID and
 * then Base64 encoded, so getStatusApp reports premium when decoding with the same id yields mKeyB
 * again.
 */
package com.dorbero.transcriber.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.widget.Toast;

import com.dorbero.transcriber.R;

import java.util.ArrayList;
import java.util.List;

public class BillingHelper
{
    // Request Code for purchases
    public static final int BUY_REQUEST_CODE = 12345;
    // AD unit id
    public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    // Public key for PlayStore In App Purchases (Base64 encoded)
    public static final String PUBKEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    // Preferences key for store premium version state
    private static final String KEY_PREMIUM_VERSION = "KPV";

    // SKU for premium purchase (premium)
    public static final String SKU = "premium";

    // Types for return values from getStatusApp function
    public static final int STATUS_APP_PREMIUM  =  0;   // Premium version
    public static final int STATUS_APP_FREE     =  1;   // Free version
    public static final int STATUS_APP_EMPTY    = -1;   // No value stored yet
    public static final int STATUS_APP_FILL     = 99;

    // Private keys
    private boolean mEnabledBuy = false;
    /**
     * When true, every public billing call returns at once and getStatusApp reports premium
     * without reading preferences.
     */
    private boolean mIsDebug;                           // Debug mode off/on
    /**
     * Plain value that setPremiumStateDB encrypts and getStatusApp compares against after
     * decrypting; changing it makes every stored premium value read as free.
     */
    private String  mKeyB = "PREMIUM_KEY_PLACEHOLDER";

    /**
     * Created once in the constructor with PUBKEY; setup, purchase, inventory queries and consumes
     * all go through it.
     */
    private IabHelper buyHelper;    // Billing Helper
    /**
     * Supplies the context for preferences, toasts and the ANDROID_ID lookup, and is the activity
     * the purchase flow is launched from.
     */
    Activity mActivity; // Current Activity

    public BillingHelper(Activity activity)
    {
        try {
            activity.getApplicationContext().getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e){
            mIsDebug = false;
        }

        mActivity = activity;
        // Billing setup is not started here; it begins with the first buyPremium, resetPremium or
        // refreshStatusApp call.
        buyHelper = new IabHelper(mActivity.getBaseContext(), PUBKEY);
    }

    // Show message dialog about to thanks for the paid payment
    // Static function for Activities where previously is not necessary to check the payment
    public static void showThanksBillings(Activity activity){
        // Static, so it needs no instance or billing setup; show returns at once, and the single
        // OK button cancels the dialog.
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
        dialog.setTitle(R.string.dialog_info);
        dialog.setMessage(R.string.dialog_buy_thanks);
        dialog.setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    public boolean isDebug(){
        return mIsDebug;
    }


    /**
     * Uses the caller's listener but leaves mEnabledBuy false, so the next buyPremium,
     * resetPremium or refreshStatusApp still runs its own setup.
     */
    public void startSetup(IabHelper.OnIabSetupFinishedListener listener)
    {
        if(mIsDebug)
            return;
        buyHelper.startSetup(listener);
    }

    public void buyPremium()
    {
        if(mIsDebug)
            return;

        try {
            // The first call sets up billing and buys from the setup callback after setting
            // mEnabledBuy; later calls buy directly. Exceptions from setup or buy are caught here
            // and show nothing.
            if (mEnabledBuy){
                buy();
            }
            else{
                buyHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        mEnabledBuy = true;
                        try {
                            buy();
                        } catch (Exception ex) {}
                    }
                });
            }
        } catch (Exception e) {
        }
    }

    /**
     * Consumes the owned premium purchase so the stored state becomes free; unlike buyPremium,
     * exceptions are not caught.
     */
    public void resetPremium()
    {
        if(mIsDebug)
            return;

        if(mEnabledBuy){
            reset();
        }
        else{
            buyHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    mEnabledBuy = true;
                    reset();
                }
            });
        }

    }
    
    /**
     * Brings the stored state in line with the store; the listener is reached only through
     * refresh, so in debug mode it is never called.
     */
    public void refreshStatusApp(final IabHelper.OnIabProcessFinishedListener listener)
    {
        if(mIsDebug)
            return;

        if(mEnabledBuy)
        {
            refresh(listener);
        }
        else
        {
            buyHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    mEnabledBuy = true;
                    refresh(listener);
                }
            });

        }

    }

    /**
     * Reads only local preferences, never the store: nothing stored gives the default "empty" and
     * STATUS_APP_EMPTY, and a value that decodes with this device's ANDROID_ID to mKeyB gives
     * STATUS_APP_PREMIUM. Any other decoded value gives STATUS_APP_FREE.
     */
    public int getStatusApp()
    {
        if(mIsDebug)
            return STATUS_APP_PREMIUM;

        SharedPreferences      generalSettings  = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        String saveKPV = generalSettings.getString(KEY_PREMIUM_VERSION, "empty");

        if(saveKPV.compareTo("empty")==0)
        {
            return STATUS_APP_EMPTY;
        }
        else
        {
            String ANDROID_ID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);

            return mKeyB.compareTo(decrypt(saveKPV, ANDROID_ID))!=0   ? STATUS_APP_FREE : STATUS_APP_PREMIUM;
        }
    }

    /**
     * Passes an activity result to buyHelper and returns whether it handled it; the purchase
     * started in buy uses BUY_REQUEST_CODE.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return buyHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * On success the premium state is stored encrypted; on failure a toast shows the message and
     * response code and the stored state is left unchanged.
     */
    private void buy()
    {
        buyHelper.launchPurchaseFlow(mActivity, SKU, BUY_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if (result.isSuccess()) {
                    setPremiumStateDB(true);
                } else {
                    String msg = "Error: " + result.getMessage() + " " + result.getResponse();
                    Toast.makeText(mActivity.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Queries the SKU, consumes it if owned, and stores the free state only after a successful
     * consume; if no purchase is found, nothing changes and no message appears.
     */
    private void reset()
    {
        List<String> skuList = new ArrayList<>();
        skuList.add(SKU);

        buyHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isSuccess()) {
                    Purchase mPPurchase = inventory.getPurchase(SKU);
                    if (mPPurchase != null) {
                        buyHelper.consumeAsync(mPPurchase, new IabHelper.OnConsumeFinishedListener() {
                            @Override
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                if (result.isSuccess()) {
                                    setPremiumStateDB(false);
                                    Toast.makeText(mActivity.getBaseContext(), "CLEAR BILLING", Toast.LENGTH_SHORT).show();
                                } else {
                                    String msg = "Error: " + result.getMessage() + " " + result.getResponse();
                                    Toast.makeText(mActivity.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
                else {
                    String msg = "Error: " + result.getMessage() + " " + result.getResponse();
                    Toast.makeText(mActivity.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A successful query always rewrites the stored state: an owned purchase stores premium, none
     * stores free. The listener, when given, is called after success and failure alike with
     * result.isSuccess().
     */
    private void refresh(final IabHelper.OnIabProcessFinishedListener listener)
    {
        List<String> skuList = new ArrayList<String>();
        skuList.add(SKU);

        buyHelper.queryInventoryAsync(true, skuList, new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isSuccess()) {
                    Purchase mPPurchase = inventory.getPurchase(SKU);
                    setPremiumStateDB(mPPurchase != null);

                } else {
                    String msg = "Error: " + result.getMessage() + " " + result.getResponse();
                    Toast.makeText(mActivity.getBaseContext(), msg, Toast.LENGTH_SHORT).show();
                }

                if (listener != null)
                    listener.onIabProcessFinished(result.isSuccess());
            }
        });
    }

    /**
     * XORs each text byte with the seed byte at i % (seed length - 1) plus 120, then Base64
     * encodes, so the last seed byte is never used. Example: with a 16-byte seed, text byte 15
     * reuses seed byte 0.
     */
    private static String encrypt(String cleartext, String seed) {
        byte[] rawKey = cleartext.getBytes();
        int lenkey = rawKey.length;
        byte[] raw = seed.getBytes();
        int lenseed = raw.length -1;

        byte[] output = new byte[lenkey];
        for(int i=0; i<lenkey; i++)
            output[i] = (byte)(rawKey[i] ^ (raw[i%lenseed] + 120 ));

        return new String (Base64.encode(output, Base64.DEFAULT));
    }

    /**
     * Undoes encrypt for the same seed: Base64 decodes, applies the identical per-byte XOR, and
     * builds the String with the default charset, as encrypt read it.
     */
    private static String decrypt(String encrypted, String seed) {
        byte[] output = Base64.decode(encrypted, Base64.DEFAULT);

        int lenkey = output.length;
        byte[] raw = seed.getBytes();
        int lenseed = raw.length -1;
        byte[] decryp = new byte[lenkey];

        for(int i=0; i<lenkey; i++)
            decryp[i] = (byte)(output[i] ^ (raw[i%lenseed] + 120 ));

        return new String (decryp);

    }

    /**
     * For false a fixed filler string is stored instead of an encrypted key, so the preference no
     * longer reads as "empty".
     */
    private void setPremiumStateDB(boolean state){
        String KPV = "xxxxxxxxxxxxxxxxxxxxxxxx";

        if(state)
        {
            /*  Encrypt with device id  */
            final String ANDROID_ID = Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
            KPV = encrypt(mKeyB, ANDROID_ID);
        }

        SharedPreferences prefBilling = PreferenceManager.getDefaultSharedPreferences(mActivity.getBaseContext());
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // value, so an immediate getStatusApp sees it.
        prefBilling.edit().putString(KEY_PREMIUM_VERSION, KPV).apply();
    }
    
    
}
