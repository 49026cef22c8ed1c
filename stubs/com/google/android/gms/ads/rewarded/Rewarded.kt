// Stand-in for the rewarded ads of the Google Mobile Ads SDK, which no registry here serves: only
// the members that the app calls. No ad ever loads, so isLoaded stays false and no callback fires.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError

interface RewardItem

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}
    open fun onRewardedAdFailedToLoad(errorCode: Int) {}
    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}
    open fun onRewardedAdClosed() {}
    abstract fun onUserEarnedReward(reward: RewardItem)
    open fun onRewardedAdFailedToShow(errorCode: Int) {}
}

/**
 * Both arguments are discarded here; the SDK's RewardedAd keeps the ad unit id for its requests.
 */
class RewardedAd(context: Context, adUnitId: String) {
    val isLoaded = false

    fun loadAd(request: AdRequest, callback: RewardedAdLoadCallback) {}

    fun show(activity: Activity, callback: RewardedAdCallback) {}
}
