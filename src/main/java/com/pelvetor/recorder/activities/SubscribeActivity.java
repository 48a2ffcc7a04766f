/*
 * Subscription screen for the "monthly" and "yearly" SKUs, driven by the IAP object from the
 * application. While resumed it listens for IAPInventoryUpdated events and redraws prices and
 * button states from the inventory. purchase chooses between a plain purchase and an upgrade from
 * the other held SKU, and billing results go to IAP first in onActivityResult. A one-time
 * disclaimer overlay is tracked in private SharedPreferences.
 */
package com.pelvetor.recorder.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.events.IAPInventoryUpdated;
import com.pelvetor.recorder.transcribe.subscription.Config;
import com.pelvetor.recorder.transcribe.subscription.IAP;
import com.pelvetor.recorder.transcribe.subscription.iap.Inventory;
import com.pelvetor.recorder.transcribe.subscription.iap.Purchase;
import com.pelvetor.recorder.transcribe.subscription.iap.SkuDetails;
import com.pelvetor.recorder.utility.UI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SubscribeActivity extends Activity {

  private IAP mIAP;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_subscribe);
    mIAP = App.get().getIAP();

    findViewById(R.id.btMonthly).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        purchase(mIAP, SubscribeActivity.this, "monthly");
      }
    });

    findViewById(R.id.btYearly).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        purchase(mIAP, SubscribeActivity.this, "yearly");
      }
    });

    findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    findViewById(R.id.btRate).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMarketPage();
      }
    });

    Intent intent = getIntent();
    if (intent != null) {
      updateMessage(intent);
    }

    // The disclaimer shows on every visit until OK is pressed; closing through btClose2 leaves the
    // flag false.
    final SharedPreferences prefSubscribe = getSharedPreferences("SubscribeActivity", MODE_PRIVATE);
    boolean accepted = prefSubscribe.getBoolean("disclaimer_accepted", false);
    if (!accepted) {
      final View viewDisclaimer = findViewById(R.id.vDisclaimer);
      viewDisclaimer.setVisibility(View.VISIBLE);
      findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          prefSubscribe.edit().putBoolean("disclaimer_accepted", true).apply();
          viewDisclaimer.setVisibility(View.GONE);
        }
      });

      findViewById(R.id.btClose2).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          finish();
        }
      });
    }
  }

  private void updateMessage(Intent intent) {
    String message = intent.getStringExtra("MESSAGE_EXTRA");
    UI.setText(this, R.id.tvMessage, message);
  }

  private void openMarketPage() {
    String package_ = getPackageName();
    try {
      // Opens the store page for this package; a failure such as no app handling market: URIs is
      // caught and only logged.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + package_)));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // setIntent keeps getIntent() current when an existing instance is reused, and the message is
    // refreshed from the new extras.
    setIntent(intent);
    if (intent != null) {
      updateMessage(intent);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered only while resumed, matching the unregister in onPause. A cached inventory is
    // drawn at once; otherwise product information is requested and the screen waits for an
    // IAPInventoryUpdated event.
    EventBus.getDefault().register(this);
    Inventory inventory = mIAP.getInventory();
    if (inventory != null) {
      updateUI(inventory);
    } else {
      mIAP.acquireProductsInformation();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    EventBus.getDefault().unregister(this);
  }

  /**
   * With no inventory it purchases straight away. Otherwise it acts only when the SKU is not held,
   * or is held but no longer auto-renewing. In that case it upgrades from the complementary SKU
   * from Config if that one is held, and purchases otherwise. A held, auto-renewing SKU makes this
   * a no-op.
   */
  public static void purchase(IAP iap, Activity activity, String sku) {
    Inventory inventory = iap.getInventory();
    if (inventory == null) {
      iap.purchase(activity, sku);
    } else {
      if (!inventory.hasPurchase(sku) || isCancelled(inventory, sku)) {
        String compliment = Config.getComplimentary(sku);
        if (compliment != null && inventory.hasPurchase(compliment)) {
          iap.upgrade(activity, sku, compliment);
        } else {
          iap.purchase(activity, sku);
        }
      }
    }
  }

  @SuppressWarnings("unused")
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(IAPInventoryUpdated e) {
    updateUI(mIAP.getInventory());
  }

  private void updateUI(Inventory inventory) {
    if (inventory != null) {
      boolean monthly = inventory.hasPurchase("monthly");
      boolean yearly = inventory.hasPurchase("yearly");
      SkuDetails skuM = inventory.getSkuDetails("monthly");
      SkuDetails skuY = inventory.getSkuDetails("yearly");
      setupPrice(R.id.tvMonthlyPrice, skuM);
      setupPrice(R.id.tvYearlyPrice, skuY);
      // Both buttons get the combined flag, so an unowned plan shows the upgrade label when the
      // other plan is held.
      setupButton(R.id.btMonthly, monthly, yearly || monthly, isCancelled(inventory, "monthly"));
      setupButton(R.id.btYearly, yearly, yearly || monthly, isCancelled(inventory, "yearly"));
    }
  }

  /**
   * True only for a held purchase whose auto-renew is off; a missing purchase object or an unheld
   * SKU gives false.
   */
  private static boolean isCancelled(Inventory inventory, String sku) {
    if (inventory.hasPurchase(sku)) {
      Purchase purchase = inventory.getPurchase(sku);
      if (purchase != null) {
        return !purchase.isAutoRenewing();
      }
    }
    return false;
  }

  private void setupPrice(int resId, SkuDetails skuDetails) {
    UI.setText(this, resId, skuDetails != null ? skuDetails.getPrice() : null);
  }

  /**
   * Held and renewing gives subscribed and disabled. Held and not renewing gives cancelled but
   * enabled, so it can be bought again. Not held gives upgrade when any plan is held and subscribe
   * otherwise, both enabled. Example: monthly held and renewing leaves monthly disabled and shows
   * upgrade on yearly.
   */
  private void setupButton(int btId, boolean purchased, boolean any, boolean cancelled) {
    Button button = (Button) findViewById(btId);
    if (button != null) {
      button.setText(purchased ? (cancelled ? R.string.androidlicensing_cancelled : R.string.androidlicensing_subscribed) :
              any ? R.string.androidlicensing_upgrade : R.string.androidlicensing_subscribe);
      button.setEnabled(cancelled || !purchased);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // IAP gets the result first; only results it does not consume reach the superclass.
    if (!mIAP.handleActivityResult(requestCode, resultCode, data)) {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }
}
