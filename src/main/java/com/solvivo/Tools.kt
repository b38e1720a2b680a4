/*
 * Starts the given activity with a right-to-left slide transition, finishing the caller first only
 * when the flag asks for it.
 */
package com.solvivo

import android.app.Activity
import android.content.Intent

object Tools {

    fun jumpToOtherAcitvity(isFinishSelf:Boolean,activity: Activity, intent: Intent) {


            activity.startActivity(intent)
            if(isFinishSelf){
        activity.finish()
            }
            //覆写转场动画
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);

    }

}
