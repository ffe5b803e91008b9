package lib.android.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A fragment that builds its view in doCreateView and may take the back press.
 */
abstract class BaseFragment : Fragment() {
    /**
     * Stays "BaseFragment" until a subclass sets its own tag.
     */
    private var logTagName = "BaseFragment"

    val logTag: String
        get() = logTagName

    fun setLogTag(value: String) {
        logTagName = value
    }

    /**
     * True when the back press was handled here.
     */
    open fun doBackPressed(): Boolean = false

    /**
     * May return null for a fragment without a view; onCreateView passes it on unchanged.
     */
    protected abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        doCreateView(inflater, container, savedInstanceState)
}
