// Stand-in for the PayFort SDK's FortCallBackManager: the activity forwards onActivityResult to
// it. The stand-in opens no payment screen, so there is no result to handle.
package com.payfort.fort.android.sdk.base.callbacks;

import android.content.Intent;

public interface FortCallBackManager {

    void onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static FortCallBackManager create() {
            return (requestCode, resultCode, data) -> {
            };
        }
    }
}
