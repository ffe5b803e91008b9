/*
 * Tells whether speech recognition is available; a null context throws.
 */
package core.app.platform.util

import android.content.Context
import android.speech.SpeechRecognizer

object SpeechUtil {
    @JvmStatic
    fun isRecognitionAvailable(context: Context?): Boolean = SpeechRecognizer.isRecognitionAvailable(context!!)
}
