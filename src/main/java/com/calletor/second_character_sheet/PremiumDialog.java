/*
 * Shows the premium offer with a purchase button and a restore link, forwarding each tap to a
 * PremiumManager set through setListener.
 */
package com.calletor.second_character_sheet;

import android.view.View;

public class PremiumDialog extends BaseDialog {
    /**
     * Without a listener, both taps do nothing.
     */
    PremiumManager listener;
    BasicButton purchaseButton;
    FrontTextView restoreButton;

    public PremiumDialog() {
        layoutRes = R.layout.dialog_premium;
    }

    @Override
    public void bindViews() {
        purchaseButton = dialogView.findViewById(R.id.premium_purchase_button);
        restoreButton = dialogView.findViewById(R.id.restore_purchase_textView);
    }

    @Override
    public void setupViews() {
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.launchBillingFlow();
                }
            }
        });
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.checkStorePurchases();
                }
            }
        });
    }

    public void setListener(PremiumManager listener){
        this.listener = listener;
    }

}
