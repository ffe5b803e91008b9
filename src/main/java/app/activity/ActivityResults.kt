/*
 * Wraps an activity's result code and intent; isOk compares with RESULT_OK.
 */
package app.activity

import android.app.Activity
import android.content.Intent

object ActivityResults {
    class Result(val resultCode: Int, val data: Intent?) {
        val isOk: Boolean
            get() = resultCode == Activity.RESULT_OK
    }
}
